/*
 * Token states; the lookups in VerificationToken return only VALID ones.
 */
package com.tallara.online.domain;

public enum VerificationTokenStatus {
    VALID,
    USED
}
