package com.tallara.online.domain;

/**
 * Type of action performed on a document field
 */

public enum DocumentFieldActionType {
    /**
     * Declaration order fixes each constant's ordinal and compareTo order.
     */
    ADD, UPDATE, DELETE, FILL
}
