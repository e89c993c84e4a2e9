/*
 * Immutable description of one form field to place on a document: the page, a rectangle, the role
 * it belongs to, its type, preset content, label and whether it is required.
 */
package com.tallara.online.dto;

import com.tallara.online.domain.DocumentFieldType;

public class DocumentFieldDto {
    private final int page;
    /**
     * Boxed elements may be null, and the array is shared with the caller rather than copied.
     */
    private final Integer[] rectangle;
    private final String role;
    private final DocumentFieldType type;
    private final String content;
    private final String label;
    private final boolean required;

    /**
     * Performs no validation of any argument.
     */
    public DocumentFieldDto(int page, Integer[] rectangle, String role, DocumentFieldType type, String content,
                            String label, boolean required) {
        this.page = page;
        this.rectangle = rectangle;
        this.role = role;
        this.type = type;
        this.content = content;
        this.label = label;
        this.required = required;
    }

    public int getPage() {
        return page;
    }

    public Integer[] getRectangle() {
        return rectangle;
    }

    public String getRole() {
        return role;
    }

    public DocumentFieldType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
    
    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

}
