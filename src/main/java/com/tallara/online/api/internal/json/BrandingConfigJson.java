/*
 * Carries branding texts and signature-acceptance flags as a JSON/XML object, built once through
 * the full constructor and read only through getters. Field access means the private fields
 * themselves are what gets serialized, under their field names.
 */
package com.tallara.online.api.internal.json;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With FIELD access, JAXB-style binding reads and writes the private fields directly, so renaming
 * a field changes the serialized property name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BrandingConfigJson {

	private String brandingId;
	private String fillOutDocumentHeader;
	private String fillOutDocumentOneFieldMessage;
	private String fillOutDocumentMessage;
	private String doneButton;
	private boolean signatureRequired;
	private boolean signatureTextAccepted;
	private boolean signatureDrawAccepted;
	private boolean signatureUploadAccepted;
	private boolean requestNewSignature;

	/**
	 * The no-argument constructor lets the binding framework create an instance before filling its
	 * fields; application code must use the full constructor.
	 */
	@SuppressWarnings("unused")
	private BrandingConfigJson() {
		// required
	}
	
	/**
	 * Argument order matters because the five strings and the five booleans share types, so
	 * swapped arguments compile without error.
	 */
	public BrandingConfigJson(final String brandingId, final String fillOutDocumentHeader, final String fillOutDocumentOneFieldMessage,
			final String fillOutDocumentMessage, final String doneButton, final boolean signatureRequired,
			final boolean signatureTextAccepted, final boolean signatureDrawAccepted,
			final boolean signatureUploadAccepted, final boolean requestNewSignature) {
		this.brandingId = brandingId;
		this.fillOutDocumentHeader = fillOutDocumentHeader;
		this.fillOutDocumentOneFieldMessage = fillOutDocumentOneFieldMessage;
		this.fillOutDocumentMessage = fillOutDocumentMessage;
		this.doneButton = doneButton;
		this.signatureRequired = signatureRequired;
		this.signatureTextAccepted = signatureTextAccepted;
		this.signatureDrawAccepted = signatureDrawAccepted;
		this.signatureUploadAccepted = signatureUploadAccepted;
		this.requestNewSignature = requestNewSignature;
	}

	public String getBrandingId() {
		return brandingId;
	}

	public String getFillOutDocumentHeader() {
		return fillOutDocumentHeader;
	}

	public String getFillOutDocumentOneFieldMessage() {
		return fillOutDocumentOneFieldMessage;
	}

	public String getFillOutDocumentMessage() {
		return fillOutDocumentMessage;
	}

	public String getDoneButton() {
		return doneButton;
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public boolean isSignatureTextAccepted() {
		return signatureTextAccepted;
	}

	public boolean isSignatureDrawAccepted() {
		return signatureDrawAccepted;
	}

	public boolean isSignatureUploadAccepted() {
		return signatureUploadAccepted;
	}

	public boolean isRequestNewSignature() {
		return requestNewSignature;
	}
}
