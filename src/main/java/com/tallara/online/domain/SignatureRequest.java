/*
 * Groups invitations that share settings: whether emails go out, embedding, and two redirect URLs.
 * On first persist it gets a random UUID external id and, when a user is logged in, that user as
 * owner. getById loads a request by external id, with its owner, invitations, their documents and
 * signers fetched in one query.
 */
package com.tallara.online.domain;

import com.tallara.online.service.UserData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;

@NamedQueries({
		// The inner JOIN FETCH on invitations means a request without any invitation is not found.
		// The collection join returns one row per invitation, so the list can hold the same
		// request several times, and getById takes the first.
		@NamedQuery(name = "SignatureRequest.getById", query = "SELECT signatureRequest FROM SignatureRequest signatureRequest " +
																"JOIN FETCH signatureRequest.user user " +
																"JOIN FETCH signatureRequest.invitations invitation " +
																"JOIN FETCH invitation.document document " + 
																"JOIN FETCH invitation.signer signer " +
																"WHERE signatureRequest.externalId = :sigRequestExtId") 
})
@Entity @Table(name = "SIGNATURE_REQUEST")
public class SignatureRequest extends BaseEntity {
	@Id @Column(name = "ID") @GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	
	@Column(name = "EXTERNAL_ID", nullable = false, length = 36)
	private String externalId;
	
	// Both flags are stored as Y or N; emails default on, embedding off.
	@Type(type = "yes_no")
	@Column(name = "IS_SEND_EMAILS", nullable = false, length = 1)
	private boolean sendEmails = true;
	
	@Column(name = "REDIRECT_FOR_SIGNING_TO_URL", length = 2048)
	private String redirectForSigningToUrl;
	
	@Column(name = "REDIRECT_AFTER_SIGNING_TO_URL", length = 2048)
	private String redirectAfterSigningToUrl;
	
	@Type(type = "yes_no")
	@Column(name = "IS_EMBEDDED", nullable = false, length = 1)
	private boolean embedded = false;
	
	@ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "USER_ID", nullable = false)
	private User user;
	
	// Eager, and filtered by a SQL clause, so invitations with status DELETED do not appear in
	// this set when Hibernate loads it.
	@OneToMany(mappedBy = "signatureRequest", fetch = FetchType.EAGER)
	@Where(clause = "status <> 'DELETED'")
	private Set<Invitation> invitations = new HashSet<Invitation>();
	
	// Runs before the first insert. User has no setter, so this is its only assignment in the
	// class, and it stays unset when UserData reports no login.
	@Override
	@PrePersist
	protected void initInserted() {
		super.initInserted();
		externalId = UUID.randomUUID().toString();
		if (UserData.isLoggedIn()) {
			this.user = UserData.user();
		}
	}
	
	public String getExternalId() {
		return externalId;
	}

	public boolean isSendEmails() {
		return sendEmails;
	}

	public void setSendEmails(boolean sendEmails) {
		this.sendEmails = sendEmails;
	}

	public String getRedirectForSigningToUrl() {
		return redirectForSigningToUrl;
	}

	public void setRedirectForSigningToUrl(String redirectForSigningToUrl) {
		this.redirectForSigningToUrl = redirectForSigningToUrl;
	}

	public String getRedirectAfterSigningToUrl() {
		return redirectAfterSigningToUrl;
	}

	public void setRedirectAfterSigningToUrl(String redirectAfterSigningToUrl) {
		this.redirectAfterSigningToUrl = redirectAfterSigningToUrl;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public User getUser() {
		return user;
	}

	public Set<Invitation> getInvitations() {
		return invitations;
	}

	// Replaces the set reference only. Invitation.signatureRequest owns the mapping, so each
	// invitation's own field must be set for the link to reach the database.
	public void setInvitations(Set<Invitation> invitations) {
		this.invitations = invitations;
	}
	
	public static SignatureRequest getById(EntityManager entityManager, String externalId) {
		List<SignatureRequest> list = entityManager.createNamedQuery("SignatureRequest.getById", SignatureRequest.class).
				setParameter("sigRequestExtId", externalId).getResultList();
		return !list.isEmpty() ? list.get(0) : null;
	}
}
