/*
 * Main audit entity: one row per user action, with the acting user, an event type, client IP and
 * user agent, and an optional document. The constructor stamps time and author; detail rows such
 * as invitation, email, copy and signature records point back to an event and copy those stamps.
 * Two static queries read it: the visible event history of a document, and a user's upload count
 * since a date.
 */
package com.tallara.online.domain;

import java.util.Date;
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
	// An event is returned when the document with this external id is not DELETED and the user is
	// its author or the signer of one of its invitations. LEFT OUTER JOIN keeps documents with no
	// invitations reachable through the author test, and DISTINCT drops the duplicates that
	// several invitations would produce; results come oldest first.
	@NamedQuery(name = "AuditEvent.findDocumentEvents",
		query = "SELECT DISTINCT event FROM AuditEvent event JOIN FETCH event.document document JOIN FETCH event.user user LEFT OUTER JOIN document.invitations invitation LEFT OUTER JOIN invitation.signer signer "
			+ "WHERE document.externalId = :documentExtId AND document.status <> com.tallara.online.domain.DocumentStatus.DELETED AND (document.author.id = :userId OR signer.id = :userId) "
			+ "ORDER BY event.inserted"),
	@NamedQuery(name = "AuditEvent.getUploadCount",
		query = "SELECT count(event) FROM AuditEvent event WHERE event.user.id = :userId AND event.eventType = com.tallara.online.domain.AuditEventType.UPLOAD_DOCUMENT AND event.inserted >= :sinceDate")
})
@Entity
@Table(name = "AUDIT_EVENT")
public class AuditEvent extends BaseEvent {
    @Id
    @Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @ManyToOne
    @JoinColumn(name = "USER_ID", nullable = false)
    private User user;

    @ManyToOne
    @JoinColumn(name = "DOCUMENT_ID")
    private Document document;

    @Enumerated(EnumType.STRING)
    @Column(name = "EVENT_TYPE", nullable = false, length = 36)
    private AuditEventType eventType;

    @Column(name = "IP_ADDRESS", length = 256)
    private String ipAddress;

	@Column(name = "USER_AGENT", length = 256)
	private String userAgent;

    @SuppressWarnings("unused")
    public AuditEvent() {
    }

    public AuditEvent(AuditEventType eventType, User user, String ipAddress) {
        this.user = user;
        this.ipAddress = ipAddress;
        this.eventType = eventType;
		// user must be non-null, since its email becomes insertedBy.
		this.setInserted(new Date());
		this.setInsertedBy(user.getEmail());
    }

    public int getId() {
        return id;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public AuditEventType getEventType() {
        return eventType;
    }

    public void setEventType(AuditEventType eventType) {
        this.eventType = eventType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public static List<AuditEvent> findDocumentEvents(EntityManager manager, User user, String documentExtId) {
		return manager.createNamedQuery("AuditEvent.findDocumentEvents", AuditEvent.class)
			.setParameter("userId", user.getId()).setParameter("documentExtId", documentExtId).getResultList();
	}

	// COUNT never returns null, so the result is zero when the user has no uploads in range; for
	// example three uploads after sinceDate give 3.
	public static Long getUploadCount(EntityManager manager, User user, Date sinceDate) {
		return manager.createNamedQuery("AuditEvent.getUploadCount", Long.class)
			.setParameter("userId", user.getId()).setParameter("sinceDate", sinceDate).getSingleResult();
	}
}
