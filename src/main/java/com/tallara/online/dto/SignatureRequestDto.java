/*
 * Builds a signing request: a list of documents, each with an external id, optional subject and
 * message, and its signers, plus request-wide options for sending emails, embedded mode and two
 * redirect URLs. Callers create the request, add DocumentDto objects with addDocument, and add
 * SignerDto objects to each document with addSigner or addSigners; both lists start empty and are
 * only appended to, never replaced.
 */
package com.tallara.online.dto;

import java.util.ArrayList;
import java.util.List;

public class SignatureRequestDto {
    /**
     * Defaults to true, so emails stay on unless setSendEmails(false) is called.
     */
    private boolean sendEmails = true;
    private boolean embedded;
    private String redirectForSigningToUrl;
    private String redirectAfterSigningToUrl;
    /**
     * Final and created here, so getDocuments() never returns null and hands out the live list.
     */
    private final List<DocumentDto> documents = new ArrayList<>();

    /**
     * One document in the request, identified by an external id fixed at construction.
     */
    public static class DocumentDto {
        private final String externalId;
        private String subject;
        private String message;
        private final List<SignerDto> signers = new ArrayList<>();

        public DocumentDto(String externalId) {
            this.externalId = externalId;
        }

        public String getExternalId() {
            return externalId;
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

        public List<SignerDto> getSigners() {
            return signers;
        }

        public void addSigner(SignerDto signer) {
            this.signers.add(signer);
        }

        /**
         * Appends the given signers after any already present; a null list makes addAll throw
         * NullPointerException.
         */
        public void addSigners(List<SignerDto> signers) {
            this.signers.addAll(signers);
        }

    }

    /**
     * Signer identified by email, with an optional role and access code hash; the shorter
     * constructors leave the missing values null.
     */
    public static class SignerDto {
        private final String email;
        private String role;
        private String accessCodeHash;

        public SignerDto(String email, String role, String accessCodeHash) {
            this.email = email;
            this.role = role;
            this.accessCodeHash = accessCodeHash;
        }

        public SignerDto(String email) {
            this(email, null, null);
        }

        public SignerDto(String email, String role) {
            this(email, role, null);
        }

        public String getEmail() {
            return email;
        }

        public String getRole() {
            return role;
        }

        public String getAccessCodeHash() {
            return accessCodeHash;
        }
    }

    public boolean isSendEmails() {
        return sendEmails;
    }

    public void setSendEmails(boolean sendEmails) {
        this.sendEmails = sendEmails;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public String getRedirectForSigningToUrl() {
        return redirectForSigningToUrl;
    }

    public void setRedirectForSigningToUrl(String redirectForSigningToUrl) {
        this.redirectForSigningToUrl = redirectForSigningToUrl;
    }

    public String getRedirectAfterSigningToUrl() {
        return redirectAfterSigningToUrl;
    }

    public void setRedirectAfterSigningToUrl(String redirectAfterSigningToUrl) {
        this.redirectAfterSigningToUrl = redirectAfterSigningToUrl;
    }

    public List<DocumentDto> getDocuments() {
        return documents;
    }

    public void addDocument(DocumentDto document) {
        this.documents.add(document);
    }
}
