package com.tallara.online.domain;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;

/** Document field entity class 
 * */
@NamedQueries({
        @NamedQuery(name = DocumentField.NQ_GET_BY_EXT_ID,
                query = "SELECT d FROM DocumentField d WHERE d.externalId = :externalId"),
        @NamedQuery(name = DocumentField.NQ_DOCUMENT_NEXT_EMPTY_ROLE,
                        query = "SELECT d FROM DocumentField d WHERE d.status = "
                                + "com.tallara.online.domain.DocumentFieldStatus.EMPTY AND d.role in (:roles)"),
        @NamedQuery(name = DocumentField.NQ_GET_BY_ROLES,
                query = "SELECT d FROM DocumentField d WHERE d.role in (:roles)")})
@Entity
@Table(name = "DOCUMENT_FIELD")
public class DocumentField extends BaseEntity {

    // named queries
    public static final String NQ_GET_BY_EXT_ID = "DocumentField.getByExternalId";
    public static final String NQ_DOCUMENT_NEXT_EMPTY_ROLE = "DocumentField.getEmptyFieldsByRoles";
    public static final String NQ_GET_BY_ROLES = "DocumentField.getFieldsByRoles";

    // fields
    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Column(name = "EXTERNAL_ID", length = 36, nullable = false)
    private String externalId;

    // Every field must belong to a role. DocumentRole.fields is the inverse side, so only this
    // reference decides the owning role.
    @ManyToOne
    @JoinColumn(name = "ROLE_ID", nullable = false)
    private DocumentRole role;

    // Stored by constant name, so renaming a DocumentFieldType constant leaves existing rows
    // unreadable. Names must fit in 36 characters.
    @Enumerated(EnumType.STRING)
    @Column(name = "TYPE", length = 36, nullable = false)
    private DocumentFieldType type;

    @Column(name = "PAGE", nullable = false)
    private int page;

    @Column(name = "RECTANGLE", length = 36, nullable = false)
    private String rectangle;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS", length = 36, nullable = false)
    private DocumentFieldStatus status;

    @Column(name = "CONTENT", length = 4096)
    private String content;

    @Column(name = "LABEL", length = 256)
    private String label;
    
    // Stored as a single Y or N character. New fields start as required unless set otherwise.
    @Type(type = "yes_no")
    @Column(name = "IS_REQUIRED", length = 1, nullable = false)
    private boolean isRequired = true;

    @Override
    @PrePersist
    protected void initInserted() {
        super.initInserted();
        // The external id is set only here, on first persist, and replaces any earlier value. A
        // random UUID string is 36 characters long, which matches the column length.
        this.externalId = UUID.randomUUID().toString();
    }

    public String getExternalId() {
        return externalId;
    }

    public DocumentRole getRole() {
        return role;
    }

    public void setRole(DocumentRole role) {
        this.role = role;
    }

    public DocumentFieldType getType() {
        return type;
    }

    public void setType(DocumentFieldType type) {
        this.type = type;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getRectangle() {
        return rectangle;
    }

    public void setRectangle(String rectangle) {
        this.rectangle = rectangle;
    }

    public DocumentFieldStatus getStatus() {
        return status;
    }

    public void setStatus(DocumentFieldStatus status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Get field from DB by external id 
     * @param manager - {@link EntityManager} used to access DB
     * @param extId - external id of the field to get
     * @return field or null if the external id is blank 
     * */
    public static DocumentField getByExternalId(EntityManager manager, String extId) {
        // Null, empty or whitespace-only ids return null without a database query.
        if (StringUtils.isBlank(extId)) {
            return null;
        }

        // getSingleResult throws when no row or more than one row matches. A blank id is the only
        // case that gives null.
        DocumentField documentField = manager.createNamedQuery(NQ_GET_BY_EXT_ID, DocumentField.class)
                .setParameter("externalId", extId).getSingleResult();

        return documentField;
    }

    /**
     * Get list of fields by roles
     * @param manager - {@link EntityManager} used to access DB
     * @param roles - set of {@link DocumentRole} to find fields for 
     * @return list of {@link DocumentField} with status = EMPTY or empty list
     */
    public static List<DocumentField> getEmptyFieldsByRoles(EntityManager manager, Set<DocumentRole> roles) {
        // An empty set would produce an empty IN list, so the query is skipped. The returned list
        // is immutable, so callers must not add to it.
        if (roles == null || roles.isEmpty()) {
            return Collections.emptyList();
        }
        // Returns EMPTY fields from any of the given roles, with no ordering, whatever document
        // each role belongs to.
        List<DocumentField> fields = manager.createNamedQuery(NQ_DOCUMENT_NEXT_EMPTY_ROLE, DocumentField.class)
                .setParameter("roles", roles)
                .getResultList();
        return fields;
    }

    /**
     * Get list of fields by roles, whatever their status
     * @param manager - {@link EntityManager} used to access DB
     * @param roles - set of {@link DocumentRole} to find fields for
     * @return list of {@link DocumentField} or empty list
     */
    public static List<DocumentField> getFieldsByRoles(EntityManager manager, Set<DocumentRole> roles) {
        // Same guard as getEmptyFieldsByRoles. It also returns an immutable empty list.
        if (roles == null || roles.isEmpty()) {
            return Collections.emptyList();
        }
        return manager.createNamedQuery(NQ_GET_BY_ROLES, DocumentField.class).setParameter("roles", roles).getResultList();
    }

}
