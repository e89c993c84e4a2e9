/*
 * Invitation states; the open-invitation queries match OPEN only.
 */
package com.tallara.online.domain;

public enum InvitationStatus {
	OPEN, SIGNED, DELETED
}
