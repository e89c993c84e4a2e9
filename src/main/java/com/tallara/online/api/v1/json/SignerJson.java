/*
 * Maps a signer to and from JSON by field. Parsed requests come through the private constructor
 * and bring the e-mail, role, access code and fields. The public constructor builds answers and
 * sets the signature id, completion and signing URL but never the access code or fields, so those
 * stay null in answers.
 */
package com.tallara.online.api.v1.json;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Signer of a document: e-mail, role, access code and fields in a request;
 * the invitation's id, state and signing URL in an answer
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignerJson {
    private String email;
    private String role;
    @XmlElement(name = "access_code")
    private String accessCode;
    /**
     * Null when the JSON has no fields; getFields returns it as it is, with no empty list put in
     * its place.
     */
    private List<DocumentFieldJson> fields;
    @XmlElement(name = "signature_id")
    private String signatureId;
    @XmlElement(name = "is_signature_completed")
    private Boolean signatureCompleted;
    @XmlElement(name = "sign_document_url")
    private String signDocumentUrl;

    @SuppressWarnings("unused")
    private SignerJson() {
        // required
    }

    public SignerJson(String email, String role, String signatureId, boolean signatureCompleted, String signDocumentUrl) {
        this.email = email;
        this.role = role;
        this.signatureId = signatureId;
        this.signatureCompleted = signatureCompleted;
        this.signDocumentUrl = signDocumentUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getRole() {
        return role;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public List<DocumentFieldJson> getFields() {
        return fields;
    }
}
