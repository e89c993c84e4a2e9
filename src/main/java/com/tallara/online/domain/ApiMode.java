/*
 * Two API modes, TEST and PROD, with a check for test mode.
 */
package com.tallara.online.domain;

public enum ApiMode {
	TEST, PROD;

	public final boolean isTest() {
		return (this == TEST);
	}
}
