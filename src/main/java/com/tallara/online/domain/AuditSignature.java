/*
 * Audit detail row holding the content of one applied signature: its type, page, a rectangle
 * string, text, drawn coordinates or an uploaded image. The constructor copies these from a DTO
 * and takes time and author from the parent audit event. A static query returns the signatures of
 * a document the user may see.
 */
package com.tallara.online.domain;

import com.tallara.online.dto.AuditSignatureDto;
import com.tallara.online.utils.FileUtils;

import java.util.List;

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
import javax.persistence.Table;

@NamedQueries({
	@NamedQuery(name = "AuditSignature.findAuditSignatures",
		query = "SELECT DISTINCT signature FROM AuditSignature signature JOIN FETCH signature.auditEvent event " +
			"JOIN FETCH event.document document JOIN FETCH event.user user LEFT OUTER JOIN document.invitations invitation " +
			"LEFT OUTER JOIN invitation.signer signer WHERE document.externalId = :documentExtId AND document.status <> com.tallara.online.domain.DocumentStatus.DELETED " +
			"AND (document.author.id = :userId OR signer.id = :userId) ORDER BY signature.inserted")
})
@Entity
@Table(name = "AUDIT_SIGNATURE")
public class AuditSignature extends BaseEvent {
    @Id
    @Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

	@Enumerated(EnumType.STRING)
	@Column(name = "SIGNATURE_TYPE", length = 10)
	private SignatureType signatureType;

	@Column(name = "PAGE")
	private int page;

	@Column(name = "RECTANGLE", length = 36)
	private String rectangle;

	@Column(name = "TEXT", length = 1024)
	private String text;

	// Column lengths scale with FileUtils.ONE_MB: up to one such unit for drawn coordinates and
	// five for the image bytes.
	@Column(name = "DRAW_COORS", length = FileUtils.ONE_MB)
	private String drawCoors;

	@Column(name = "IMAGE", length = 5 * FileUtils.ONE_MB)
	private byte[] uploadImage;

	@ManyToOne
	@JoinColumn(name = "AUDIT_EVENT_ID", nullable = false)
	private AuditEvent auditEvent;

	// Private, so application code builds rows only through the DTO constructor, while JPA can
	// still use it to load rows.
	@SuppressWarnings("unused")
	private AuditSignature() {}

	public AuditSignature(AuditSignatureDto signatureDto, AuditEvent auditEvent) {
		signatureType = signatureDto.getSignatureType();
		text = signatureDto.getText();
		page = signatureDto.getPage();
		rectangle = signatureDto.getRectangle();
		drawCoors = signatureDto.getDrawCoors();
		uploadImage = signatureDto.getUploadImage();

		this.auditEvent = auditEvent;
		// auditEvent must be non-null; because the stamps are copied, ordering by
		// signature.inserted in the query follows event time.
		this.setInserted(auditEvent.getInserted());
		this.setInsertedBy(auditEvent.getInsertedBy());
	}

	public SignatureType getSignatureType() {
		return signatureType;
	}

	public int getPage() {
		return page;
	}

	public String getRectangle() {
		return rectangle;
	}

	public String getText() {
		return text;
	}

	public String getDrawCoors() {
		return drawCoors;
	}

	public byte[] getUploadImage() {
		return uploadImage;
	}

	public AuditEvent getAuditEvent() {
		return auditEvent;
	}

	// Same visibility rule as AuditEvent.findDocumentEvents: document not DELETED and user is its
	// author or an invitation's signer; each signature comes with its event, document and acting
	// user already fetched.
	public static List<AuditSignature> findAuditSignatures(EntityManager manager, User user, String documentExtId) {
		return manager.createNamedQuery("AuditSignature.findAuditSignatures", AuditSignature.class)
			.setParameter("userId", user.getId()).setParameter("documentExtId", documentExtId).getResultList();
	}
}
