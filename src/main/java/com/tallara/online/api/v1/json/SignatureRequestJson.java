/*
 * Maps a signature request to and from JSON through its fields, with the snake_case names given by
 * @XmlElement. Parsed requests come through the private constructor, so fields missing from the
 * JSON keep their initial values. Answers and callbacks are built with the public constructor,
 * which fills the id, state and delivery options but leaves documents and the two text-tag flags
 * unset.
 */
package com.tallara.online.api.v1.json;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Signature request: what to send in a request, the state of the request in an answer and in a callback
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SignatureRequestJson {
    @XmlElement(name = "signature_request_id")
    private String signatureRequestId;
    @XmlElement(name = "is_completed")
    private Boolean completed;
    private List<DocumentJson> documents;
    /**
     * Boxed, so an absent value stays null; isUseTextTags and isHideTextTags turn null into false.
     */
    @XmlElement(name = "use_text_tags")
    private Boolean useTextTags;
    @XmlElement(name = "hide_text_tags")
    private Boolean hideTextTags;
    /**
     * Starts as true, so a request whose JSON leaves out send_emails still has e-mails sent.
     */
    @XmlElement(name = "send_emails")
    private boolean sendEmails = true;
    private boolean embedded;
    @XmlElement(name = "redirect_for_signing_to_url")
    private String redirectForSigningToUrl;
    @XmlElement(name = "redirect_after_signing_to_url")
    private String redirectAfterSigningToUrl;

    @SuppressWarnings("unused")
    private SignatureRequestJson() {
        // required
    }

    public SignatureRequestJson(String signatureRequestId, boolean completed, boolean sendEmails, boolean embedded,
            String redirectForSigningToUrl, String redirectAfterSigningToUrl) {
        this.signatureRequestId = signatureRequestId;
        this.completed = completed;
        this.sendEmails = sendEmails;
        this.embedded = embedded;
        this.redirectForSigningToUrl = redirectForSigningToUrl;
        this.redirectAfterSigningToUrl = redirectAfterSigningToUrl;
    }

    /**
     * Creates the list on the first call and stores it, so callers never get null and can add
     * documents to the returned list.
     */
    public List<DocumentJson> getDocuments() {
        if (documents == null) {
            documents = new ArrayList<>();
        }
        return documents;
    }

    public boolean isUseTextTags() {
        return Boolean.TRUE.equals(useTextTags);
    }

    public boolean isHideTextTags() {
        return Boolean.TRUE.equals(hideTextTags);
    }

    public boolean isSendEmails() {
        return sendEmails;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public String getRedirectForSigningToUrl() {
        return redirectForSigningToUrl;
    }

    public String getRedirectAfterSigningToUrl() {
        return redirectAfterSigningToUrl;
    }
}
