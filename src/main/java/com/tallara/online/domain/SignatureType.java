/*
 * Signature kinds, stored by name in SignatureConfig's last-used column.
 */
package com.tallara.online.domain;

public enum SignatureType {
	TEXT, DRAW, UPLOAD
}
