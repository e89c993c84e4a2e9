/*
 * Audit detail row linking a parent audit event to the invitation it concerns. Its creation time
 * and author come from that event rather than being computed here.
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
 * This event is for auditing invitations to documents.
 */
@Entity
@Table(name = "AUDIT_INVITATION")
public class AuditInvitation extends BaseEvent {

    @Id
    @Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    /**
     * Both links are required columns, so neither constructor argument may be null when the row is
     * persisted.
     */
    @ManyToOne
    @JoinColumn(name = "AUDIT_EVENT_ID", nullable = false)
    private AuditEvent auditEvent;

    @ManyToOne
    @JoinColumn(name = "INVITATION_ID", nullable = false)
    private Invitation invitation;

    @SuppressWarnings("unused")
    public AuditInvitation() {
    }

    public AuditInvitation(AuditEvent auditEvent, Invitation invitation) {
    	this.auditEvent = auditEvent;
    	this.invitation = invitation;
		// auditEvent must be non-null; copying its stamps makes this row share the event's time
		// and author.
		this.setInserted(auditEvent.getInserted());
		this.setInsertedBy(auditEvent.getInsertedBy());
	}

	public AuditEvent getAuditEvent() {
		return auditEvent;
	}

	public Invitation getInvitation() {
		return invitation;
	}

}
