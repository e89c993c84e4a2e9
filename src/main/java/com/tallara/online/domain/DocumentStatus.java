package com.tallara.online.domain;

/** All possible document statuses 
 * */
public enum DocumentStatus {
    /**
     * DocumentRole queries use DELETED by name to exclude removed documents.
     */
    NEW,
    SIGNED,
    DELETED;
}
