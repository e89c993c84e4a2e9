package com.tallara.online.domain;

/** Status of a single field inside document 
 * used to figure out if field is currently filled or not 
 * */
public enum DocumentFieldStatus {
    /**
     * Stored by name, and named queries match EMPTY by name.
     */
    EMPTY,
    FILLED;
}
