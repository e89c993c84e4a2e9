/*
 * Carries the outcome of an access code check: either a document with its access code hash, or an
 * error message, depending on which constructor built it.
 */
package com.tallara.online.dto;

import com.tallara.online.domain.Document;
import com.tallara.online.service.Message;

public class AccessCodeVerificationDto {
    private Document document;
    private String accessCodeHash;
    private Message errorMessage;

    public AccessCodeVerificationDto(Document document, String accessCodeHash) {
        this.document = document;
        this.accessCodeHash = accessCodeHash;
    }

    /**
     * Document and hash stay null in this form, so callers can tell the two forms apart by which
     * fields are null.
     */
    public AccessCodeVerificationDto(Message errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Document getDocument() {
        return document;
    }

    public String getAccessCodeHash() {
        return accessCodeHash;
    }

    public Message getErrorMessage() {
        return errorMessage;
    }

}
