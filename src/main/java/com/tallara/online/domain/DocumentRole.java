package com.tallara.online.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/** One role inside a document 
 * */
@NamedQueries({
        // Returns only roles of a non-deleted document written by the given user. Any other
        // document gives an empty list, not an error.
        @NamedQuery(name = DocumentRole.NQ_GET_BY_DOCUMENT_ID,
                query = "SELECT role FROM DocumentRole role JOIN role.document document"
                        + " WHERE document.status <> com.tallara.online.domain.DocumentStatus.DELETED"
                        + " AND document.externalId = :documentExtId AND document.author.id = :userId"),
        @NamedQuery(name = DocumentRole.NQ_GET_ROLES_TO_FILL,
                query = "SELECT DISTINCT role FROM DocumentRole role"
                        + " JOIN role.document document JOIN role.fields field "
                        + "WHERE document.status <> com.tallara.online.domain.DocumentStatus.DELETED"
                        + " AND document.externalId = :documentExtId AND document.author.id = :userId"
                        + " AND field.status = com.tallara.online.domain.DocumentFieldStatus.EMPTY"
                        + " AND NOT EXISTS (  "
                        + " SELECT i FROM Invitation i WHERE i.role = role   AND i.status = "
                        + "com.tallara.online.domain.InvitationStatus.OPEN ) ORDER BY role.inserted"), })
@Entity
@Table(name = "DOCUMENT_ROLE")
public class DocumentRole extends BaseEntity implements Comparable<DocumentRole> {

    // named queries
    public static final String NQ_GET_BY_DOCUMENT_ID = "DocumentRole.getByDocumentId";
    public static final String NQ_GET_ROLES_TO_FILL = "DocumentRole.findRolesToFill";

    // fields
    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    // Lazy, so reading the document after the persistence context has closed can fail.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOCUMENT_ID", nullable = false)
    private Document document;

    @Column(name = "NAME", length = 256, nullable = false)
    private String name;

    // This is the inverse side, owned by DocumentField.role. Adding to or removing from this list
    // is not saved.
    @OneToMany(mappedBy = "role")
    private List<DocumentField> fields = new ArrayList<>();

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DocumentField> getFields() {
        return fields;
    }

    public void setFields(List<DocumentField> fields) {
        this.fields = fields;
    }

    /**
     * Get document roles by document external id
     * @param manager - {@link EntityManager} to access DB
     * @param documentExternalId - external id of the {@link Document} to find roles for
     * @param user - {@link User} to check out access
     * @return List of {@link DocumentRole} or empty list
     */
    public static List<DocumentRole> getByDocumentId(EntityManager manager,
            String documentExternalId, User user) {
        // user must not be null, because its id is read before the query runs.
        List<DocumentRole> documentRoles = manager.createNamedQuery(NQ_GET_BY_DOCUMENT_ID, DocumentRole.class)
                .setParameter("documentExtId", documentExternalId).setParameter("userId", user.getId())
                .getResultList();
        return documentRoles;
    }

    /**
     * Get roles of the document that still have empty fields and no open invitation,
     * ordered by inserted date
     */
    public static List<DocumentRole> findRolesToFill(EntityManager manager,
            String documentExternalId, User user) {
        List<DocumentRole> documentRoles = manager.createNamedQuery(NQ_GET_ROLES_TO_FILL, DocumentRole.class)
                .setParameter("documentExtId", documentExternalId).setParameter("userId", user.getId())
                .getResultList();
        return documentRoles;
    }
    
    /** Compare roles by inserted date
     * @return 0 if inserted dates are the same, negative if this is less than other, positive if otherwise
     * */
    @Override
    public int compareTo(DocumentRole other) {
        // This role's inserted value must be set, or the call throws. Roles with equal inserted
        // values compare as 0, so a sorted set keeps only one of them.
        return this.getInserted().compareTo(other.getInserted());
    }

}
