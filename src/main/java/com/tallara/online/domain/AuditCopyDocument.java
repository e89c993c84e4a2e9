/*
 * Audit detail row tying a parent audit event to two documents, the one copied to and the one
 * copied from, kept in AUDIT_TEMPLATE. It adds no timestamps of its own: the constructor takes
 * them from the parent event.
 */
package com.tallara.online.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This event is for auditing template links of documents
 */
@Entity
@Table(name = "AUDIT_TEMPLATE")
public class AuditCopyDocument extends BaseEvent {

    @Id
    @Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @ManyToOne
    @JoinColumn(name = "AUDIT_EVENT_ID", nullable = false)
    private AuditEvent auditEvent;

    @ManyToOne
    @JoinColumn(name = "DOCUMENT_ID", nullable = false)
    private Document copyToDocument;

    /**
     * Mapped to the TEMPLATE_ID column, while the destination document uses DOCUMENT_ID.
     */
    @ManyToOne
    @JoinColumn(name = "TEMPLATE_ID", nullable = false)
    private Document copyFromDocument;

    @SuppressWarnings("unused")
    public AuditCopyDocument() {
    }

    public AuditCopyDocument(AuditEvent auditEvent, Document copyToDocument, Document copyFromDocument) {
        this.auditEvent = auditEvent;
        this.copyToDocument = copyToDocument;
        this.copyFromDocument = copyFromDocument;
		// Copying the parent's timestamp and author keeps this row in step with its event;
		// auditEvent must be non-null.
		this.setInserted(auditEvent.getInserted());
		this.setInsertedBy(auditEvent.getInsertedBy());
    }

    public AuditEvent getAuditEvent() {
        return auditEvent;
    }

    public Document getCopyToDocument() {
        return copyToDocument;
    }

    public Document getCopyFromDocument() {
        return copyFromDocument;
    }

}
