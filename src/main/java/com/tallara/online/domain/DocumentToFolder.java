package com.tallara.online.domain;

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
import javax.persistence.Table;

/**
 * Domain class for DB folder mappings
 */
@NamedQueries({
        // Returns only the given user's mappings, in no particular order.
        @NamedQuery(name = DocumentToFolder.FIND_ALL_MAPPINGS,
                query = "SELECT documentToFolder FROM DocumentToFolder "
                        + "documentToFolder WHERE documentToFolder.user.id = :userId"),
        @NamedQuery(name = DocumentToFolder.DELETE_MAPPING, query = "DELETE FROM DocumentToFolder "
                + "documentToFolder WHERE documentToFolder.user.id = :userId AND "
                + "documentToFolder.documentId = :documentId") })
@Entity
@Table(name = "DOCUMENT_TO_FOLDER")
public class DocumentToFolder extends BaseEntity {

    public static final String FIND_ALL_MAPPINGS = "DocumentToFolder.findAllMappings";
    public static final String DELETE_MAPPING = "DocumentToFolder.deleteMapping";

    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID", nullable = false)
    private User user;

    // These are plain ids, not associations. Folder.documents maps the same table and columns, so
    // both views share rows.
    @Column(name = "DOCUMENT_ID", nullable = false)
    private int documentId;

    @Column(name = "FOLDER_ID", nullable = false)
    private int folderId;

    // Needed by the persistence provider. Callers use the three-argument constructor.
    private DocumentToFolder() {

    }

    public DocumentToFolder(User user, int documentId, int folderId) {
        this.user = user;
        this.documentId = documentId;
        this.folderId = folderId;
    }

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    /**
     * Retrieves a list of all the mappings for a certain user
     * 
     * @param manager
     *            - {@link EntityManager} to access DB
     * @param user
     *            - {@link User} to find mappings for
     * @return List of {@link DocumentToFolder}
     */
    public static List<DocumentToFolder> findAllMappings(EntityManager manager, User user) {
        List<DocumentToFolder> documentToFolder = manager.createNamedQuery(FIND_ALL_MAPPINGS, DocumentToFolder.class)
                .setParameter("userId", user.getId()).getResultList();

        return documentToFolder;
    }

    /**
     * Delete the folder mappings of a certain document
     * 
     * @param manager
     *            - {@link EntityManager} to access DB
     * @param document
     *            - {@link Document} whose mappings to delete
     * @param user
     *            - {@link User} that owns the mappings
     */
    public static void deleteMapping(EntityManager manager, Document document, User user) {
        // A bulk delete runs outside the persistence context. Mapping entities already loaded stay
        // in memory unchanged, and the call needs an active transaction.
        manager.createNamedQuery(DELETE_MAPPING).setParameter("documentId", document.getId())
                .setParameter("userId", user.getId()).executeUpdate();
    }

}
