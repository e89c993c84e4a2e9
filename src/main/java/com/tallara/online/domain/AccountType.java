/*
 * Fixed set of two account tiers, FREE and PRO.
 */
package com.tallara.online.domain;

public enum AccountType {
	FREE,
	PRO;
}
