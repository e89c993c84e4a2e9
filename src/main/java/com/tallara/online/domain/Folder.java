/*
 * Persists folders and template folders as a tree and looks them up for a single author. Each
 * folder points at its parent and holds its non-deleted child folders and documents, the latter
 * read through the DOCUMENT_TO_FOLDER join table that the DocumentToFolder entity also maps. The
 * ListItem overrides let callers treat folders and other list items alike. A random external id is
 * set on first persist, and the static finders key on it, the template flag and the author's user
 * id.
 */
package com.tallara.online.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;

/** User Folder or user templates domain class
 */
@NamedQueries({
        // Loads every folder of the author with the given template flag whose status is not
        // DELETED, most recently updated first; the fetch join loads each folder's lazy parent in
        // the same query.
        @NamedQuery(name = Folder.NQ_FIND_ALL_FOLDERS, query = "SELECT DISTINCT folder "
                + "FROM Folder folder LEFT OUTER JOIN FETCH folder.parent parent "
                + "WHERE folder.status <> com.tallara.online.domain.FolderStatus.DELETED"
                + " AND folder.isTemplate = :isTemplate AND folder.author.id = :authorId"
                + " ORDER BY folder.updated desc"),
        @NamedQuery(name = Folder.NQ_FIND_BY_ID_AND_AUTHOR,
                query = "SELECT folder FROM Folder folder WHERE externalId = :folderExtId and author.id "
                        + "= :authorId") })
@Entity
@Table(name = "FOLDER")
public class Folder extends ListItem {

    // named queries
    public static final String NQ_FIND_BY_ID_AND_AUTHOR = "Folder.findByIdAndAuthor";
    public static final String NQ_FIND_ALL_FOLDERS = "Folder.findAllFolders";

    // fields
    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AUTHOR_ID", nullable = false)
    private User author;

    @Column(name = "NAME", length = 256, nullable = false)
    private String name;

    // Stored by enum name in a nullable column; findAllFolders and the children filter below both
    // leave out folders whose value is DELETED.
    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS", length = 20)
    private FolderStatus status;

    @Column(name = "EXTERNAL_ID", length = 36)
    private String externalId;

    // Mapped with Hibernate's yes_no type, so the column holds a single Y or N character;
    // findAllFolders splits templates from ordinary folders on it.
    @Type(type = "yes_no")
    @Column(name = "IS_TEMPLATE", length = 1, nullable = false)
    private boolean isTemplate = false;

    // Nullable, so a folder without a parent sits at the top of the tree.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_ID")
    private Folder parent;

    // Inverse side of parent: editing this set alone does not change PARENT_ID, calling setParent
    // on the child does; the @Where clause drops DELETED subfolders when the set is loaded.
    @OneToMany(mappedBy = "parent")
    @Where(clause = "status <> 'DELETED'")
    private Set<Folder> children = new HashSet<Folder>();

    // Documents whose status is DELETED are left out of this list by the @Where clause.
    @ManyToMany
    @JoinTable(
            name = "DOCUMENT_TO_FOLDER",
            joinColumns = @JoinColumn(name = "FOLDER_ID", referencedColumnName = "ID"),
            inverseJoinColumns = @JoinColumn(name = "DOCUMENT_ID", referencedColumnName = "ID"))
    @Where(clause = "status <> 'DELETED'")
    private List<Document> documents = new ArrayList<Document>();

    @Override
    @PrePersist
    protected void initInserted() {
        super.initInserted();
        // A random UUID string is 36 characters, matching the EXTERNAL_ID column length; with no
        // setter, this is the only place the id is assigned.
        this.externalId = UUID.randomUUID().toString();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FolderStatus getStatus() {
        return status;
    }

    public void setStatus(FolderStatus status) {
        this.status = status;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    @Override
    public boolean isTemplate() {
        return isTemplate;
    }

    public void setTemplate(boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    public Folder getParent() {
        return parent;
    }

    public void setParent(Folder parent) {
        this.parent = parent;
    }

    public Set<Folder> getChildren() {
        return children;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    // Always true here, so code handling ListItem values can tell folders apart.
    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * Retrieve all user folders by template flag
     * 
     * @param manager
     *            - {@link EntityManager} to access DB
     * @param isTemplate
     *            - get templates or user defined folders
     * @param user
     *            - {@link User} to check out permissions
     * @return list of {@link Folder}
     */
    public static List<Folder> findAllFolders(EntityManager manager, boolean isTemplate, User user) {
        // user.getId() is read directly, so a null user throws; no match gives an empty list.
        List<Folder> folders = manager
                .createNamedQuery(NQ_FIND_ALL_FOLDERS, Folder.class)
                .setParameter("isTemplate", isTemplate).setParameter("authorId", user.getId())
                .getResultList();

        return folders;
    }

    /**
     * Get user folder by external id
     * 
     * @param manager
     *            - {@link EntityManager} to access DB
     * @param folderExternalId
     *            - external id of the folder
     * @param user
     *            - user to check out permissions
     * @return {@link Folder} object or null if nothing found
     */
    public static Folder findByIdAndAuthor(EntityManager manager, String folderExternalId, User user) {
        // The query matches external id and author only and does not check status, so a DELETED
        // folder can still be returned.
        List<Folder> folders = manager.createNamedQuery(NQ_FIND_BY_ID_AND_AUTHOR, Folder.class)
                .setParameter("folderExtId", folderExternalId).setParameter("authorId", user.getId()).getResultList();

        Folder folder = null;
        // Reading a list instead of calling getSingleResult turns no match into null rather than
        // an exception; if several rows match, the first is returned.
        if (!folders.isEmpty()) {
            folder = folders.get(0);
        }
        return folder;
    }

}
