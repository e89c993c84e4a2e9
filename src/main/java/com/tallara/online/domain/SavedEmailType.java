/*
 * Kinds of saved email; SavedEmail stores the name as text.
 */
package com.tallara.online.domain;

public enum SavedEmailType {
	INVITATION, RESEND_INVITATION, SEND_DOCUMENT 
}
