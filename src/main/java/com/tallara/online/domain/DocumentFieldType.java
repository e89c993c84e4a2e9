package com.tallara.online.domain;

/** All possible document field types that can be drawn on the document 
 * */
public enum DocumentFieldType {
    /**
     * Stored by name in a 36-character column, so renames break existing rows.
     */
    SIGNATURE,
    DATE,
    TEXT,
    INITIALS,
    CHECKBOX
}
