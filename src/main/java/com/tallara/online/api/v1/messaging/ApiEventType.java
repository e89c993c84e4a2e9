package com.tallara.online.api.v1.messaging;

/**
 * Events sent to the callback URL of an API user
 */
public enum ApiEventType {
    /**
     * Stored by name in EVENT_TYPE, so renaming a constant breaks reading existing audit rows.
     */
    SIGNATURE_REQUEST_COMPLETED
}
