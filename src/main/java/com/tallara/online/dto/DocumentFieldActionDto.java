/*
 * Immutable description of one form field together with an action to apply to it: the field's id,
 * page, rectangle, role, type, content, label and whether it must be filled. It carries the same
 * data as DocumentFieldDto plus the id and the action type.
 */
package com.tallara.online.dto;

import com.tallara.online.domain.DocumentFieldActionType;
import com.tallara.online.domain.DocumentFieldType;

public class DocumentFieldActionDto {
    private final String id;
    private final int page;
    /**
     * Stored by reference, so later changes by the caller show through getRectangle().
     */
    private final Integer[] rectangle;
    private final String role;
    private final DocumentFieldType type;
    private final DocumentFieldActionType action;
    private final String content;
    private final String label;
    private final boolean required;

    /**
     * Every value is stored as given; nothing is checked for null.
     */
    public DocumentFieldActionDto(String id, int page, Integer[] rectangle, String role, DocumentFieldType type,
                                  DocumentFieldActionType action, String content, String label, boolean required) {
        this.id = id;
        this.page = page;
        this.rectangle = rectangle;
        this.role = role;
        this.type = type;
        this.action = action;
        this.content = content;
        this.label = label;
        this.required = required;
    }

    public String getId() {
        return id;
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

    public DocumentFieldActionType getAction() {
        return action;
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
