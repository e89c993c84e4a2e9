/*
 * Persists one attempt to call a user's API callback: the user, the event type, the URL, the
 * signature request and document it concerned, and either success or a failure reason. Instances
 * are built with the (user, eventType) constructor, which also stamps the inherited insert time
 * and author. They are then filled through the setters; the class has no getters of its own.
 */
package com.tallara.online.domain;

import com.tallara.online.api.v1.callback.CallbackFailureReason;
import com.tallara.online.api.v1.messaging.ApiEventType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * One call of a user's API callback URL: which event was sent, for which signature request and document, and
 * whether the callback target accepted it.
 */
@Entity
@Table(name = "AUDIT_API_CALLBACK")
public class AuditApiCallback extends BaseEvent {
	@Id
	@Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	@ManyToOne
	@JoinColumn(name = "USER_ID", nullable = false)
	private User user;

	@Enumerated(EnumType.STRING)
	@Column(name = "EVENT_TYPE", nullable = false, length = 64)
	private ApiEventType eventType;

	/**
	 * Up to 2048 characters and nullable, unlike user and event type.
	 */
	@Column(name = "CALLBACK_URL", length = 2048)
	private String callbackUrl;

	@ManyToOne
	@JoinColumn(name = "SIGNATURE_REQUEST_ID")
	private SignatureRequest signatureRequest;

	@ManyToOne
	@JoinColumn(name = "DOCUMENT_ID")
	private Document document;

	/**
	 * Stored as the enum constant's name, up to 64 characters; nullable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "FAILURE_REASON", length = 64)
	private CallbackFailureReason failureReason;

	/**
	 * Stored as a one-character yes/no flag; false until setSuccess(true) is called.
	 */
	@Type(type = "yes_no")
	@Column(name = "IS_SUCCESS", length = 1, nullable = false)
	private boolean success = false;

	@SuppressWarnings("unused")
	public AuditApiCallback() {
	}

	/**
	 * The user must not be null: its e-mail becomes insertedBy. The insert time is the moment of
	 * construction, not the moment of persisting.
	 */
	public AuditApiCallback(User user, ApiEventType eventType) {
		this.user = user;
		this.eventType = eventType;
		this.setInserted(new Date());
		this.setInsertedBy(user.getEmail());
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public void setSignatureRequest(SignatureRequest signatureRequest) {
		this.signatureRequest = signatureRequest;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public void setFailureReason(CallbackFailureReason failureReason) {
		this.failureReason = failureReason;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
