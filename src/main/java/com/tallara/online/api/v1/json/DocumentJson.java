/*
 * Carries a document in both directions of the API. Requests supply the id, subject, message and
 * signers, while the v1 JsonConverter builds it from the id and adds one signer per invitation.
 * The id appears in JSON as document_id.
 */
package com.tallara.online.api.v1.json;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Document of the API: its id, and in a signature request its signers and the invitation e-mail's subject and message
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentJson {
    @XmlElement(name = "document_id")
    private String documentId;
    private String subject;
    private String message;
    private List<SignerJson> signers;

    @SuppressWarnings("unused")
    private DocumentJson() {
        // required
    }

    public DocumentJson(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentId() {
        return documentId;
    }

    /**
     * Created on first access, so callers can add signers without a null check and a request
     * without signers reads as an empty list.
     */
    public List<SignerJson> getSigners() {
        if (signers == null) {
            signers = new ArrayList<>();
        }
        return signers;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
