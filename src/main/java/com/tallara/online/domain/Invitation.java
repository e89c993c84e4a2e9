/*
 * Maps one signer's invitation to a document, with an optional role and signature request, a
 * status, an access-code hash and lock fields. Just before its first insert, the @PrePersist hook
 * gives it a random UUID as external id. The static finders use that id, or the signer, together
 * with the document's external id. Every finder skips invitations whose document has status
 * DELETED, and two of them also require status OPEN. Invitations sort by getInserted ascending.
 */
package com.tallara.online.domain;

import java.util.Date;
import java.util.List;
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
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@NamedQueries({
		// Fetches the signer, and fetches the signature request through a left outer join, so an
		// invitation with no request still matches. Unlike the other two queries it accepts any
		// invitation status.
		@NamedQuery(name = "Invitation.findByInvitationAndDocument", query = "SELECT invitation FROM Invitation invitation JOIN FETCH invitation.signer signer " +
				"LEFT OUTER JOIN FETCH invitation.signatureRequest signatureRequest " +
						"WHERE invitation.document.status <> com.tallara.online.domain.DocumentStatus.DELETED AND " +
							"invitation.externalId = :invitationExtId AND " +
							"invitation.document.externalId = :documentExtId"),
		@NamedQuery(name = "Invitation.findOpenBySignerAndDocument", query = "SELECT invitation FROM Invitation invitation " +
						"WHERE invitation.document.status <> com.tallara.online.domain.DocumentStatus.DELETED AND " +
							"invitation.status = com.tallara.online.domain.InvitationStatus.OPEN AND " +
							"invitation.signer.id = :signerId AND " +
						"invitation.document.externalId = :documentExtId"),
		@NamedQuery(name = "Invitation.findByInvitationAndDocumentForAuthor", query = "SELECT invitation FROM Invitation invitation " +
			"WHERE invitation.document.status <> com.tallara.online.domain.DocumentStatus.DELETED AND " +
				"invitation.status = com.tallara.online.domain.InvitationStatus.OPEN AND " +
				"invitation.externalId = :invitationExtId AND " +
				"invitation.document.externalId = :documentExtId AND " +
				"invitation.document.author.id = :author")		
}) 
@Entity @Table(name = "INVITATION")
public class Invitation extends BaseEntity implements Comparable<Invitation>  {
	
	@Id @Column(name = "ID") @GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	
	@ManyToOne @JoinColumn(name = "DOCUMENT_ID", nullable = false)
	private Document document;
	
	@ManyToOne @JoinColumn(name = "SIGNER_ID", nullable = false)
	private User signer;
	
	// Role and signature request are lazy and nullable, so either may be absent, and reading them
	// outside an open persistence context can fail.
	@ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "ROLE_ID")
	private DocumentRole role;
	
	// Stored as the constant's name in up to 20 characters, so renaming a constant breaks the
	// existing rows.
	@Enumerated(EnumType.STRING)
	@Column(name = "STATUS", nullable = false, length = 20)
	private InvitationStatus status;
	
	// There is no setter, so only initInserted assigns it; 36 characters is exactly the length of
	// a UUID string.
	@Column(name = "EXTERNAL_ID", nullable = false, length = 36)
	private String externalId;
	
	@ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "SIGNATURE_REQUEST_ID")
	private SignatureRequest signatureRequest;
	
	@Column(name = "ACCESS_CODE_HASH", length=256)
	private String accessCodeHash;
	
	// Not-null counter; like lockedTill it is only stored here, and this class has no logic tying
	// the two.
	@Column(name = "FAILED_ACCESSES", nullable = false)
	private int failedAccessesCount;
	
	@Column(name = "LOCKED_TILL")
	private Date lockedTill;

	// Defaults to true for new invitations and is stored as a one-character Y or N through
	// Hibernate's yes_no type.
	@Type(type = "yes_no")
	@Column(name = "IS_SHOW_DOCUMENT", nullable = false, length = 1)
	private boolean showDocument = true;
	
	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public User getSigner() {
		return signer;
	}

	public void setSigner(User signer) {
		this.signer = signer;
	}

	public DocumentRole getRole() {
		return role;
	}

	public void setRole(DocumentRole role) {
		this.role = role;
	}

	public InvitationStatus getStatus() {
		return status;
	}

	public void setStatus(InvitationStatus status) {
		this.status = status;
	}

	public String getExternalId() {
		return externalId;
	}

	public SignatureRequest getSignatureRequest() {
		return signatureRequest;
	}

	public void setSignatureRequest(SignatureRequest signatureRequest) {
		this.signatureRequest = signatureRequest;
	}
	
	public String getAccessCodeHash() {
		return accessCodeHash;
	}

	public void setAccessCodeHash(String accessCodeHash) {
		this.accessCodeHash = accessCodeHash;
	}

	public int getFailedAccessesCount() {
		return failedAccessesCount;
	}

	public void setFailedAccessesCount(int failedAccessesCount) {
		this.failedAccessesCount = failedAccessesCount;
	}

	public Date getLockedTill() {
		return lockedTill;
	}

	public void setLockedTill(Date lockedTill) {
		this.lockedTill = lockedTill;
	}
	
	public boolean isShowDocument() {
		return showDocument;
	}

	public void setShowDocument(boolean showDocument) {
		this.showDocument = showDocument;
	}

	// Runs just before the first insert: super sets up the base fields first, then a fresh random
	// UUID string becomes the external id.
	@Override @PrePersist
	protected void initInserted() {
		super.initInserted();
		externalId = UUID.randomUUID().toString();
	}

	// Returns the first match, or null when there is none.
	public static Invitation findByExternalIdAndDocument(EntityManager entityManager, String invitationExtId, String documentExtId) {
		List<Invitation> invitations = entityManager.createNamedQuery("Invitation.findByInvitationAndDocument", Invitation.class).
				setParameter("invitationExtId", invitationExtId).
				setParameter("documentExtId", documentExtId).
				getResultList();
		return !invitations.isEmpty() ? invitations.get(0) : null;
	}
	
	// Returns every OPEN invitation of this signer on the document, as a list that may be empty;
	// signer must be non-null because its id is read.
	public static List<Invitation> findOpenBySignerAndDocument(EntityManager entityManager, String documentExtId, User signer) {
		List<Invitation> invitations = entityManager.createNamedQuery("Invitation.findOpenBySignerAndDocument", Invitation.class).
				setParameter("signerId", signer.getId()).
				setParameter("documentExtId", documentExtId).
				getResultList();
		return invitations;
	}
	
	// Also requires OPEN status and that the document's author id equals this author's id, so a
	// wrong author gets null, just as a missing invitation does.
	public static Invitation findByInvitationAndDocumentForAuthor(EntityManager entityManager, String invitationExtId, String documentExtId, User author) {
		List<Invitation> invitations = entityManager.createNamedQuery("Invitation.findByInvitationAndDocumentForAuthor", Invitation.class).
				setParameter("author", author.getId()).
				setParameter("invitationExtId", invitationExtId).
				setParameter("documentExtId", documentExtId).
				getResultList();
		return !invitations.isEmpty() ? invitations.get(0) : null;
	}

	// Orders by getInserted ascending, so sorting puts the earliest inserted first.
	@Override
	public int compareTo(Invitation invitation) {
		return getInserted().compareTo(invitation.getInserted());
	}
}
