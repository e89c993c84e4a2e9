/*
 * Mapped superclass adding insert and update timestamps and author emails to every entity that
 * extends it. JPA lifecycle callbacks fill them: on persist both times are set and, if a user is
 * logged in, both authors; on update only the update fields change.
 */
package com.tallara.online.domain;

import com.tallara.online.service.UserData;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

@MappedSuperclass
public abstract class BaseEntity implements Serializable {
	@Column(name = "INSERTED", nullable = false)
	private Date inserted;

	@Column(name = "INSERTED_BY", nullable = false, length = 254)
	private String insertedBy;

	@Column(name = "UPDATED", nullable = false)
	private Date updated;

	@Column(name = "UPDATED_BY", nullable = false, length = 254)
	private String updatedBy;

	public Date getInserted() {
		return inserted;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public String getInsertedBy() {
		return insertedBy;
	}

	public void setInsertedBy(String insertedBy) {
		this.insertedBy = insertedBy;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	/**
	 * Method that according to JPA specification should be called just before the entity is persisted
	 */
	@PrePersist
	protected void initInserted() {
		// Any earlier inserted value is overwritten here, and updated starts equal to it.
		inserted = new Date();
		updated = inserted;
		// With no logged-in user, insertedBy and updatedBy keep whatever values were set before
		// persist.
		if (UserData.isLoggedIn()) {
			User user = UserData.user();
			insertedBy = user.getEmail();
			updatedBy = user.getEmail();
		}
	}

	/**
	 * Method that according to JPA specification should be called just before the entity is updated
	 */
	@PreUpdate
	protected void initUpdated() {
		updated = new Date();
		// Without a logged-in user, updatedBy keeps its previous value while updated still moves
		// forward.
		if (UserData.isLoggedIn())
			updatedBy = UserData.user().getEmail();
	}
}
