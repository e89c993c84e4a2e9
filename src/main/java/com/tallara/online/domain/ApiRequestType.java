/*
 * API request kinds: uploading or fetching documents, sending or fetching signature requests.
 */
package com.tallara.online.domain;

public enum ApiRequestType {
	/* documents */
	UPLOAD_DOCUMENT,
	GET_DOCUMENT,

	/* signature requests */
	SEND_SIGNATURE_REQUEST,
	GET_SIGNATURE_REQUEST
}
