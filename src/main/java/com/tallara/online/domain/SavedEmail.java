/*
 * Persists a user's reusable email, made of a name, subject and message, of one SavedEmailType,
 * with a flag for the default of that type. A UUID external id is assigned on the first persist.
 * The static helpers look up emails by user plus type or by user plus external id, or clear the
 * default flag across one user's type.
 */
package com.tallara.online.domain;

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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@NamedQueries({
	@NamedQuery(name = "SavedEmail.findByUserAndType", query = "SELECT savedEmail FROM SavedEmail savedEmail "
			+ "WHERE user.id = :userId and emailType = :emailType"),
	@NamedQuery(name = "SavedEmail.findByUserAndExternalId", query = "SELECT savedEmail FROM SavedEmail savedEmail "
			+ "WHERE user.id = :userId and externalId = :externalId"),   
	@NamedQuery(name = "SavedEmail.resetIsDefault", query = "UPDATE SavedEmail savedEmail SET savedEmail.isDefault= false "
			+ "WHERE user.id = :userId and emailType = :emailType") })
@Entity @Table(name = "SAVED_EMAIL")
public class SavedEmail extends BaseEntity {

	// Parameter names shared by the helpers below; they must match the :names in the query
	// strings.
	private static final String USER_ID = "userId";
	private static final String EMAIL_TYPE = "emailType";
	private static final String EXTERNAL_ID = "externalId";

	@Id @Column(name = "ID") @GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	
	@OneToOne(fetch = FetchType.LAZY) @JoinColumn(name = "USER_ID", nullable = false)
	private User user;
	
	@Column(name = "EXTERNAL_ID", nullable = false, length = 36)
	private String externalId;
	
	// Stored by constant name; length 36 leaves room beyond the longest current name,
	// RESEND_INVITATION at 17 characters.
	@Enumerated(EnumType.STRING) @Column(name = "EMAIL_TYPE", nullable = false, length = 36)
	private SavedEmailType emailType;
	
	@Column(name = "NAME", nullable = false, length = 254)
	private String name;
	
	@Column(name = "SUBJECT", nullable = false, length = 254)
	private String subject;
	
	@Column(name = "MESSAGE", nullable = false, length = 4096)
	private String message;
	
	// Stored as Y or N; new emails start as non-default.
	@Type(type = "yes_no")
	@Column(name = "is_default", nullable = false, length = 1)
	private boolean isDefault = false;
	
	// Before the first insert, runs the base setup and then gives the email a random 36-character
	// UUID as external id; there is no setter for it.
	@Override
	@PrePersist
	protected void initInserted() {
		super.initInserted();
		this.externalId = UUID.randomUUID().toString();
	}
	
	public String getExternalId() {
		return externalId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public SavedEmailType getEmailType() {
		return emailType;
	}

	public void setEmailType(SavedEmailType emailType) {
		this.emailType = emailType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public static List<SavedEmail> findByUserAndType(EntityManager entityManager, User user, SavedEmailType emailType){
		return entityManager.createNamedQuery("SavedEmail.findByUserAndType", SavedEmail.class).
				setParameter(USER_ID, user.getId()).
				setParameter(EMAIL_TYPE, emailType).
				getResultList();
	}
	
	// Scoped to the user, so another user's external id gives null; otherwise returns the first
	// match.
	public static SavedEmail findByUserAndExternalId(EntityManager entityManager, User user, String externalId){
		List<SavedEmail> list = entityManager.createNamedQuery("SavedEmail.findByUserAndExternalId", SavedEmail.class).
				setParameter(USER_ID, user.getId()).
				setParameter(EXTERNAL_ID, externalId).
				getResultList();
		return !list.isEmpty() ? list.get(0) : null;
	}
	
	// Bulk JPQL update that sets isDefault to false on every email of this user and type, and it
	// needs an active transaction. It bypasses loaded entities, so those in memory keep their old
	// flag. Call it before marking the new default, because run after a flushed change it would
	// clear that email too.
	public static void resetDefault(EntityManager entityManager, User user, SavedEmailType emailType){
		entityManager.createNamedQuery("SavedEmail.resetIsDefault").
			setParameter(USER_ID, user.getId()).
			setParameter(EMAIL_TYPE, emailType).
			executeUpdate();		
	}
	
}
