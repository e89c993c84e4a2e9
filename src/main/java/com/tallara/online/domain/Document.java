/*
 * Maps a document or template to its author, name, PDF blob, preview image, status, public
 * externalId, and its invitations, roles and folders. Every named query skips rows whose status is
 * DELETED. Most of them limit access to the document's author or to a signer on one of its
 * invitations, and they fetch the associations the caller needs in the same SQL statement. The
 * static methods bind the user id, externalIds or access-code hash to those queries and return
 * either the whole list or the first row, with null when nothing matches.
 */
package com.tallara.online.domain;

import com.tallara.online.utils.DocumentUtils;
import com.tallara.online.utils.FileUtils;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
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
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;

/**
 * A query that fetch-joins a collection returns one row per joined child, so the list queries use
 * DISTINCT, while the single-document lookups take the first row. Signer visibility is tested in
 * an EXISTS subquery rather than on the fetched alias. That keeps the fetched invitations
 * collection from being narrowed to the current user's own invitation.
 */
@NamedQueries({
	// Lists non-template documents, most recently updated first. The author sees all of their
	// documents; a signer sees one only while they hold an invitation that is not DELETED and has
	// showDocument true.
	@NamedQuery(
			name = "Document.findAllDocuments",
			query = "SELECT DISTINCT document FROM Document document"
					+ " JOIN FETCH document.author author"
					+ " LEFT OUTER JOIN FETCH document.invitations invitation"
					+ " LEFT OUTER JOIN FETCH invitation.signer signer"
					+ " WHERE document.status"
					+ " <> com.tallara.online.domain.DocumentStatus.DELETED"
					+ " AND document.isTemplate = false"
					+ " AND ( "
					+ " author.id = :userId"
					+ "   OR EXISTS ("
					+ "     SELECT i FROM Invitation i"
					+ " WHERE i.document = document AND i.signer.id = :userId"
					+ "     AND i.status"
					+ " <> com.tallara.online.domain.InvitationStatus.DELETED"
					+ "    AND i.showDocument = true"
					+ "   )"
					+ " )"
			+	" ORDER BY document.updated desc"
	),
	@NamedQuery(
			name = "Document.findAllTemplates",
			query = "SELECT DISTINCT document FROM Document document"
					+ " JOIN FETCH document.author author"
					+ " WHERE document.status"
					+ " <> com.tallara.online.domain.DocumentStatus.DELETED"
					+ " AND document.isTemplate = true"
					+ " AND author.id = :userId"
			+	" ORDER BY document.updated desc"
	),
	@NamedQuery(
			name = "Document.getByIdAndAuthor",
			query = "SELECT document FROM Document document"
					+ " JOIN document.author author"
					+ " WHERE document.status <> com.tallara.online.domain"
					+ ".DocumentStatus.DELETED"
					+ " AND document.externalId = :documentExtId"
					+ " AND (author.id = :userId)"
	),
	@NamedQuery(
			name = "Document.getByIdsAndAuthor",
			query = "SELECT document FROM Document document"
					+ " JOIN document.author author"
					+ " WHERE document.status <> com.tallara.online.domain"
					+ ".DocumentStatus.DELETED"
					+ " AND document.externalId in (:documentExtIds)"
					+ " AND author.id = :userId"
	),
	// Load document by ID, if user is either author or signer
	@NamedQuery(
			name = "Document.getByIdAndUser",
			query = "SELECT document FROM Document document"
					+ " JOIN FETCH document.author author"
					+ " LEFT OUTER JOIN document.invitations invitation"
					+ " LEFT OUTER JOIN invitation.signer signer"
					+ " WHERE document.status <> com.tallara.online.domain"
					+ ".DocumentStatus.DELETED"
					+ " AND document.externalId = :documentExtId"
					+ " AND (author.id = :userId OR signer.id = :userId)"
	),
	@NamedQuery(
			name = "Document.getByIdAndUserAndAccessCode",
			query = "SELECT document FROM Document document"
					+ " JOIN FETCH document.author author"
					+ " LEFT OUTER JOIN document.invitations invitation"
					+ " LEFT OUTER JOIN invitation.signer signer WHERE"
					+ " document.status <> com.tallara.online.domain"
					+ ".DocumentStatus.DELETED"
					+ " AND document.externalId = :documentExtId"
					+ " AND ("
					+ "   author.id = :userId"
					+ "   OR ("
					+ "     signer.id = :userId AND"
					+ "     (invitation.accessCodeHash is null"
					+ " OR invitation.accessCodeHash = :accessCodeHash)"
					+ "   )"
					+ " )"
	),
	@NamedQuery(
			name = "Document.getWithRolesByIdAndAuthor",
			query = "SELECT document FROM Document document"
					+ " JOIN FETCH document.author author"
					+ " LEFT OUTER JOIN FETCH document.roles role"
					+ " WHERE document.status <> com.tallara"
					+ ".online.domain.DocumentStatus.DELETED"
					+ " AND document.externalId = :documentExtId"
					+ " AND (author.id = :userId)"
	),
	@NamedQuery(
			name = "Document.getTemplateWithRoles",
			query = "SELECT document FROM Document document"
					+ " JOIN FETCH document.author author"
					+ " LEFT OUTER JOIN FETCH document.roles role"
					+ " WHERE document.status <> com.tallara"
					+ ".online.domain.DocumentStatus.DELETED"
					+ " AND document.isTemplate = true"
					+ " AND document.externalId = :documentExtId"
	),
	@NamedQuery(
			name = "Document.getWithInvitationsByIdAndUser",
			query = "SELECT document FROM Document document"
					+ " JOIN FETCH document.author author"
					+ " LEFT OUTER JOIN FETCH document.invitations invitation"
					+ " LEFT OUTER JOIN FETCH invitation.signer signer WHERE"
					+ " document.status <> com.tallara.online.domain"
					+ ".DocumentStatus.DELETED"
					+ " AND document.externalId = :documentExtId"
					+ " AND ("
					+ "  author.id = :userId"
					+ "   OR EXISTS ("
					+ "     SELECT i FROM Invitation i WHERE i.document = document "
					+ "AND i.signer.id = :userId"
		            + "     AND i.status "
					+ "<> com.tallara.online.domain.InvitationStatus.DELETED"
					+ "   )"
					+ " )"
	),
	@NamedQuery(name = "Document.getWithInvitationsAndRolesByIdAndUser",
		query = "SELECT document FROM Document document"
			+ " JOIN FETCH document.author author"
			+ " LEFT OUTER JOIN FETCH document.roles roles"
			+ " LEFT OUTER JOIN FETCH document.invitations invitation"
			+ " LEFT OUTER JOIN FETCH invitation.signer signer"
			+ " LEFT OUTER JOIN FETCH invitation.role role"
			+ " WHERE document.status <> com.tallara"
				+ ".online.domain.DocumentStatus.DELETED"
			+ " AND document.externalId = :documentExtId"
			+ " AND ("
			+ "  author.id = :userId"
			+ "   OR EXISTS ("
			+ "     SELECT i FROM Invitation i WHERE i.document = document "
				+ "AND i.signer.id = :userId"
			+ "     AND i.status "
				+ "<> com.tallara.online.domain.InvitationStatus.DELETED"
			+ "   )"
			+ " )"
	),
	@NamedQuery(
			name = "Document.getInFolder",
			query = "SELECT DISTINCT document FROM Document document"
					+ " JOIN FETCH document.folders folder"
					+ " JOIN FETCH document.author author"
					+ " LEFT OUTER JOIN FETCH document.invitations invitation"
					+ " LEFT OUTER JOIN FETCH invitation.signer signer"
					+ " WHERE document.status <> com.tallara.online"
					+ ".domain.DocumentStatus.DELETED"
					+ " AND (author.id = :userId OR signer.id = :userId)"
					+ " AND folder.externalId = :folderExtId"
	)
})
@Entity
@Table(name="DOCUMENT")
public class Document extends ListItem {
	// Internal identity key; the lookup queries match documents by externalId, not by this key.
	@Id
	@Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "AUTHOR_ID", nullable = false)
	private User author;
	
	@Column(length = 256, nullable = false, name = "NAME")
	private String name;
	
	// PDF content kept as a JDBC Blob, with the column bounded at thirty times FileUtils.ONE_MB.
	@Lob
	@Column(name = "PDF", length = 30 * FileUtils.ONE_MB)
	private Blob pdf;

	// Stored by enum name; the value DELETED hides the document from every named query in this
	// class.
	@Enumerated(EnumType.STRING)
	@Column(name = "STATUS", length = 20)
	private DocumentStatus status;
	
	/**
	 * Externally exposed ID
	 */
	@Column(name = "EXTERNAL_ID", length = 36)
	private String externalId;
	
	// Preview image bytes, at most 98304 bytes, which is 96 × 1024.
	@Column(name = "IMAGE", length = 98304)
	private byte[] image;
	
	// Stored as a Y/N column. Rows with true are returned by findAllTemplates and
	// getTemplateWithRoles and skipped by findAllDocuments; the by-id lookups do not check this
	// flag.
	@Type(type = "yes_no")
	@Column(name = "IS_TEMPLATE", length = 1, nullable = false)
	private boolean isTemplate = false;

	// Inverse side of the document field in Invitation, so the Invitation side decides what is
	// stored. The @Where clause drops invitations with status DELETED whenever this collection is
	// loaded.
	@OneToMany(mappedBy = "document")
	@Where(clause = "status <> 'DELETED'")
	private Set<Invitation> invitations = new HashSet<Invitation>();
	
	// Also mapped by the document field, this time in DocumentRole, so replacing this set through
	// setRoles does not by itself change stored rows.
	@OneToMany(mappedBy = "document")
	private Set<DocumentRole> roles = new HashSet<DocumentRole>();
	
	// Folder owns this many-to-many relation through its documents collection, so membership must
	// be added or removed there to be persisted.
	@ManyToMany(mappedBy = "documents")
	private Set<Folder> folders = new HashSet<Folder>();
	
	// As in BrandingConfig, the superclass initialization runs first, then a new random UUID
	// becomes the externalId on every insert.
	@PrePersist
	@Override
	protected void initInserted() {
		super.initInserted();
		externalId = UUID.randomUUID().toString();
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
	
	public Blob getPdf() {
		return pdf;
	}
	
	public void setPdf(Blob pdf) {
		this.pdf = pdf;
	}
	
	public DocumentStatus getStatus() {
		return status;
	}
	
	public void setStatus(DocumentStatus status) {
		this.status = status;
	}
	
	@Override
	public String getExternalId() {
		return externalId;
	}
	
	public byte[] getImage() {
		return image;
	}
	
	public void setImage(byte[] image) {
		this.image = image;
	}
	
	@Override
	public boolean isTemplate() {
		return isTemplate;
	}
	
	public void setTemplate(boolean isTemplate) {
		this.isTemplate = isTemplate;
	}

	// Only swaps the in-memory set. The stored links follow each Invitation's own document field,
	// because that side owns the mapping.
	public void setInvitations(Set<Invitation> invitations) {
		this.invitations = invitations;
	}

	public Set<Invitation> getInvitations() {
		return invitations;
	}

	public Set<DocumentRole> getRoles() {
		return roles;
	}
	
	public void setRoles(Set<DocumentRole> roles) {
		this.roles = roles;
	}
	
	// Tells documents apart from folders among list items.
	@Override
	public boolean isFolder() {
		return false;
	}
	
	/**
	 * Gets updated timestamp without the default timezone offset.
	 */
	public Long getUpdatedWithoutTimeZone() {
		// Subtracts the default zone's offset at that exact instant, so daylight saving is taken
		// into account. For example, in a zone two hours ahead of UTC the offset is 7,200,000 ms,
		// and the result is getUpdated().getTime() minus that.
		Date date = new Date(getUpdated().getTime() - TimeZone.getDefault()
			.getOffset(getUpdated().getTime()));
		return date.getTime();
	}
	
	public String getNameWithoutExtension() {
		return(FileUtils.truncateExtension(name));
	}
	
	/**
	 * Gets the message for displaying the status of this document.
	 */
	public String getDocumentStatusMessage() {
		return(DocumentUtils.getDocumentStatusMessage(this));
	}
	
	/**
	 * Gets invitations sorted in their natural order.
	 */
	public List<Invitation> getInvitationList() {
		// Copies the set into a new list before sorting, so the set itself is untouched and
		// callers may change the returned list. The order comes from Invitation's compareTo.
		List<Invitation> invs = new ArrayList<Invitation>(invitations);
		Collections.sort(invs);
		return(invs);
	}
	
	// The result is an empty list, never null, when the user has nothing visible.
	public static List<Document> findAllDocuments(EntityManager em, User user) {
		return em
			.createNamedQuery("Document.findAllDocuments", Document.class)
				.setParameter("userId", user.getId())
				.getResultList();
	}
	
	// Only the author sees templates here, most recently updated first, with the author fetched.
	public static List<Document> findAllTemplates(EntityManager em, User user) {
		return em
			.createNamedQuery("Document.findAllTemplates", Document.class)
			.setParameter("userId", user.getId())
			.getResultList();
	}
	
	public static List<Document> getByIdsAndAuthor(
		EntityManager em, User user, List<String> documentExtIds
	) {
		// Returns without querying when there is nothing to match, so no query runs with an empty
		// IN list; the returned empty list cannot be modified. Ids that are unknown or belong to
		// another author's documents are silently left out, so the result may be shorter than the
		// input.
		if(documentExtIds == null || documentExtIds.isEmpty()) {
			return Collections.emptyList();
		}
		return em
			.createNamedQuery(
				"Document.getByIdsAndAuthor", Document.class
			)
			.setParameter("userId", user.getId())
			.setParameter("documentExtIds", documentExtIds)
			.getResultList();
	}
	
	/**
	 * Finds document by externalId and user. User can load his own
	 * documents.
	 */
	public static Document getByIdAndAuthor(
		EntityManager em, String externalId, User user
	) {
		return findDocument("Document.getByIdAndAuthor", em, externalId, user);
	}

	/**
	 * Finds document by externalId and user. User must be either author
	 * or signer of the document invitations list.
	 */
	public static Document getByIdAndUser(
		EntityManager em, String externalId, User user
	) {
		// The signer test runs on plainly joined invitations, so a document can come back in
		// several rows, one per matching invitation; findDocument keeps only the first.
		return findDocument("Document.getByIdAndUser", em, externalId, user);
	}
	
	// Author-only lookup that also fetches the roles, so they stay readable after the persistence
	// context closes.
	public static Document getWithRoles(
		EntityManager em, String externalId, User user
	) {
		return(findDocument(
			"Document.getWithRolesByIdAndAuthor", em, externalId, user
		));
	}
	
	// Fetches the invitations with their signers. The author, or any signer whose invitation is
	// not DELETED, may load the document, whatever showDocument says.
	public static Document getWithInvitations(
		EntityManager em, String externalId, User user
	) {
		return findDocument(
			"Document.getWithInvitationsByIdAndUser", em, externalId, user
		);
	}
	
	// Fetches the roles and the invitations, plus each invitation's signer and role, in one query.
	// Both collections are Sets, which lets Hibernate fetch them together without raising
	// MultipleBagFetchException.
	public static Document getWithInvitationsAndRoles(
		EntityManager em, String externalId, User user
	) {
		return findDocument(
			"Document.getWithInvitationsAndRolesByIdAndUser", em, externalId, user
		);
	}
	
	/**
	 * Runs the given named query by document externalId and user and returns
	 * the first result, or null if there is none.
	 */
	private static Document findDocument(
		String query, EntityManager em, String externalId, User user
	) {
		// query must declare the parameters documentExtId and userId. user must be non-null,
		// because its id is read before the query runs.
		List<Document> documents
			= em.createNamedQuery(query, Document.class)
				.setParameter("documentExtId", externalId)
				.setParameter("userId", user.getId())
				.getResultList();
		return documents.isEmpty() ? null : documents.get(0);
	}
	
	/**
	 * Either user must be an author of the document or signer who is providing
	 * correct access code.
	 */
	public static Document getByIdAndUserAndAccessCode(
			EntityManager em, String externalId, User user,
			String accessCodeHash) {
		// The author needs no code. A signer matches when their invitation has no stored hash, or
		// when the given hash equals the stored one. So a null accessCodeHash admits only signers
		// whose invitation has no code, because comparing with null never matches.
		List<Document> documents = em
			.createNamedQuery(
				"Document.getByIdAndUserAndAccessCode", Document.class)
			.setParameter("documentExtId", externalId)
			.setParameter("userId", user.getId())
			.setParameter("accessCodeHash", accessCodeHash)
			.getResultList();
		return documents.isEmpty() ? null : documents.get(0);
	}
	
	public static Document getTemplateWithRoles(
			EntityManager em, String externalId) {
		// No user filter: any non-deleted template with this externalId is returned, together with
		// its author and roles.
		List<Document> documents = em
			.createNamedQuery("Document.getTemplateWithRoles", Document.class)
			.setParameter("documentExtId", externalId)
			.getResultList();
		return documents.isEmpty() ? null : documents.get(0);
	}

	public static List<Document> getDocumentsInFolder(
			EntityManager em, String folderExtId, User user) {
				// Matches documents linked to the folder with this externalId where the user is
				// the author or a signer on a joined invitation. DISTINCT collapses the repeated
				// rows produced by the fetch joins.
				return em
					.createNamedQuery("Document.getInFolder", Document.class)
					.setParameter("folderExtId", folderExtId)
					.setParameter("userId", user.getId())
					.getResultList();
			}
}
