package com.tallara.online.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Base of audit records: the insert time and author are set by the event itself (copied or at creation),
 * never by a JPA callback.
 */
@MappedSuperclass
public abstract class BaseEvent implements Serializable {
	/**
	 * Both columns are not null, so every subclass must set them before persisting, as the
	 * AuditApiCallback constructor does.
	 */
	@Column(name = "INSERTED", nullable = false)
	private Date inserted;

	@Column(name = "INSERTED_BY", nullable = false, length = 254)
	private String insertedBy;

	public BaseEvent() {
	}

	public Date getInserted() {
		return inserted;
	}

	public void setInserted(Date inserted) {
		this.inserted = inserted;
	}

	public String getInsertedBy() {
		return insertedBy;
	}

	public void setInsertedBy(String insertedBy) {
		this.insertedBy = insertedBy;
	}
}
