/*
 * Audit detail row recording an email change, old and new address, under a parent audit event. A
 * static check counts past rows whose old address matches a given one.
 */
package com.tallara.online.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@NamedQueries({
    @NamedQuery(name = "AuditEmail.countOldEmails",
        query = "SELECT count (event) FROM AuditEmail event WHERE event.oldEmail = :email")
})
@Entity
@Table(name = "AUDIT_EMAIL")
public class AuditEmail extends BaseEvent {

    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @ManyToOne
    @JoinColumn(name = "AUDIT_EVENT_ID", nullable = false)
    private AuditEvent auditEvent;

    @Column(name = "OLD_EMAIL", nullable = false, length = 254)
    private String oldEmail;

    @Column(name = "NEW_EMAIL", nullable = false, length = 254)
    private String newEmail;

    @SuppressWarnings("unused")
    public AuditEmail() {
    }

    public AuditEmail(AuditEvent auditEvent, String oldEmail, String newEmail) {
        this.auditEvent = auditEvent;
        this.oldEmail = oldEmail;
        this.newEmail = newEmail;
		// Takes time and author from the parent event; auditEvent must be non-null.
		this.setInserted(auditEvent.getInserted());
		this.setInsertedBy(auditEvent.getInsertedBy());
    }

    // COUNT always yields a single Long, zero when nothing matches, so getSingleResult does not
    // throw here; only oldEmail is compared, so an address that appears just as newEmail gives
    // false. Example: an address found as oldEmail in two rows gives count 2, which returns true.
    public static boolean isOldEmailExists(EntityManager manager, String email) {
        Long usedCount = (Long) manager.createNamedQuery("AuditEmail.countOldEmails")
            .setParameter("email", email)
            .getSingleResult();
        return (usedCount > 0);
    }
}
