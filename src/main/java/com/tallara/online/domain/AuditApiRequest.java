/*
 * Audit entity recording one API call: the calling user, the request type, the client IP, the
 * response code and a success flag, plus an optional document or signature request it touched. The
 * constructor stamps the record, and the outcome fields are set afterwards through setters.
 */
package com.tallara.online.domain;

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

@Entity
@Table(name = "AUDIT_API_REQUEST")
public class AuditApiRequest extends BaseEvent {
	@Id
    @Column(name = "ID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @ManyToOne
    @JoinColumn(name = "USER_ID", nullable = false)
    private User user;

	@Enumerated(EnumType.STRING)
	@Column(name = "request_type", nullable = false, length = 36)
	private ApiRequestType requestType;

	/**
	 * Optional link; left null for requests that touch no document.
	 */
	@ManyToOne
    @JoinColumn(name = "DOCUMENT_ID")
    private Document document;

	@ManyToOne
    @JoinColumn(name = "SIGNATURE_REQUEST_ID")
	private SignatureRequest signatureRequest;

	/**
	 * Required column, but it stays at 0 until setResponseCode is called.
	 */
	@Column(name = "RESPONSE_CODE", nullable = false)
	private int responseCode;

	/**
	 * Stored as a one-character Y/N value through Hibernate's yes_no type; false until
	 * setSuccess(true) is called.
	 */
	@Type(type = "yes_no")
    @Column(name = "IS_SUCCESS", length = 1, nullable = false)
	private boolean success = false;

    @Column(name = "IP_ADDRESS", length = 256)
    private String ipAddress;

    /**
     * No-argument constructor for JPA to instantiate rows it loads.
     */
    @SuppressWarnings("unused")
    public AuditApiRequest() {
    }

    public AuditApiRequest(ApiRequestType requestType, User user, String ipAddress) {
        this.user = user;
        this.ipAddress = ipAddress;
        this.requestType = requestType;
        // Stamps the creation time as now and the creator as the user's email, so user must be
        // non-null or this throws NullPointerException.
        this.setInserted(new Date());
        this.setInsertedBy(user.getEmail());
    }

    public int getId() {
        return id;
    }

	public User getUser() {
		return user;
	}

	public ApiRequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(ApiRequestType requestType) {
		this.requestType = requestType;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public SignatureRequest getSignatureRequest() {
		return signatureRequest;
	}

	public void setSignatureRequest(SignatureRequest signatureRequest) {
		this.signatureRequest = signatureRequest;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
