/*
 * JPA entity for an application user, found by its unique e-mail or unique external id through the
 * two named queries. It also carries the account type and trial end that decide its rights. isPro,
 * isTrial and isProOrTrial work out those rights on each call from the stored fields and the
 * current time; none of the results is stored.
 */
package com.tallara.online.domain;

import com.tallara.online.utils.DigiProperties;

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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Used by findByEmail and findByExternalId; both columns are unique, so each query returns at most
 * one row.
 */
@NamedQueries({
	@NamedQuery(name = "User.findByEmail", query = "SELECT user FROM User user WHERE user.email = :email"),
	@NamedQuery(name = "User.findByExternalId", query = "SELECT user FROM User user WHERE user.externalId = :externalId")
})
@Entity
@Table(name = "APP_USER")
public class User extends BaseEntity {
	@Id
	@Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	@Column(name = "EMAIL", nullable = false, unique = true, length = 254)
	private String email;

	@Column(name = "EXTERNAL_ID", nullable = false, unique = true, length = 36)
	private String externalId;

	@Column(name = "PASSWORD_HASH", length = 256)
	private String passwordHash;

	@Enumerated(EnumType.STRING)
	@Column(name = "ACCOUNT_TYPE", nullable = false, length = 10)
	private AccountType accountType = AccountType.FREE;

	// Defaults to the moment the object is created, so a new user whose trialTill is never set
	// counts as in trial only up to that instant.
	@Column(name = "TRIAL_TILL", nullable = false)
	private Date trialTill = new Date();

	@Column(name = "LOCALE", length = 10)
	private String locale;

	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public AccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}

	public Date getTrialTill() {
		return trialTill;
	}

	public void setTrialTill(Date trialTill) {
		this.trialTill = trialTill;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public boolean isPro() {
		return accountType == AccountType.PRO;
	}

	// True while now is not after trialTill, so the end instant itself still counts: with
	// trialTill at T, a check at T is true and one a millisecond later is false.
	public boolean isTrial() {
		return !new Date().after(trialTill);
	}

	// A PRO account always qualifies; a user in trial qualifies only when
	// DigiProperties.isTrialHasProRights() returns true.
	public boolean isProOrTrial() {
		return isPro() || (isTrial() && DigiProperties.isTrialHasProRights());
	}

	// Returns null instead of throwing when no user matches.
	public static User findByEmail(EntityManager manager, String email) {
		List<User> users = manager.createNamedQuery("User.findByEmail", User.class)
			.setParameter("email", email).getResultList();
		return users.isEmpty() ? null : users.get(0);
	}

	public static User findByExternalId(EntityManager manager, String externalId) {
		List<User> users = manager.createNamedQuery("User.findByExternalId", User.class)
			.setParameter("externalId", externalId).getResultList();
		return users.isEmpty() ? null : users.get(0);
	}
}
