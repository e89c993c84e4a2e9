/*
 * Bundles a document's fields and roles with four flags about invitation and field editing state,
 * so they travel together in one object. The lists are held by reference, so changes made to them
 * after construction are visible through the getters.
 */
package com.tallara.online.dto;

import com.tallara.online.domain.DocumentField;
import com.tallara.online.domain.DocumentRole;

import java.util.List;

public class DocumentFieldsDto {
    private final List<DocumentField> fields;
    private final List<DocumentRole> roles;
    private final boolean invitationSent;
    private final boolean invitationMode;
    private final boolean invitationOpen;
    private final boolean fieldMode;

    /**
     * The four booleans sit next to each other in the signature, so swapping two at a call site
     * still compiles.
     */
    public DocumentFieldsDto(List<DocumentField> fields, List<DocumentRole> roles, boolean invitationSent,
                             boolean invitationMode, boolean invitationOpen, boolean fieldMode) {
        this.fields = fields;
        this.roles = roles;
        this.invitationSent = invitationSent;
        this.invitationMode = invitationMode;
        this.invitationOpen = invitationOpen;
        this.fieldMode = fieldMode;
    }

    public List<DocumentField> getFields() {
        return fields;
    }

    public List<DocumentRole> getRoles() {
        return roles;
    }

    public boolean isInvitationSent() {
        return invitationSent;
    }

    public boolean isInvitationMode() {
        return invitationMode;
    }

    public boolean isInvitationOpen() {
        return invitationOpen;
    }

    public boolean isFieldMode() {
    	return fieldMode;

    }
}
