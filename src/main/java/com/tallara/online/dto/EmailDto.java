/*
 * Describes one email to send: sender address and name, recipients, optional reply-to, subject,
 * plain and HTML bodies and an optional file attachment with its display name. Sender, subject,
 * text body and recipients come through a constructor; HTML body, reply-to and attachment only
 * through setters.
 */
package com.tallara.online.dto;

import java.io.File;
import java.util.Set;

public class EmailDto {
    private final String fromAddress;
    private final String fromName;
    /**
     * Set only by the single-recipient constructor and null when the set constructor was used.
     */
    private String toAddress;
    /**
     * Set only by the set constructor and null otherwise, so a sender has to check which of the
     * two recipient fields is non-null.
     */
    private Set<String> toAddresses;
    private String replyToAddress;
    private String subject;
    private String message;
    private String htmlMessage;
    private File attachment;
    /**
     * Name for the attachment, held apart from the File's own name.
     */
    private String attachmentName;

    public EmailDto(String fromAddress, String fromName, String subject, String message, String toAddress) {
        this.fromAddress = fromAddress;
        this.fromName = fromName;
        this.toAddress = toAddress;
        this.subject = subject;
        this.message = message;
    }

    public EmailDto(String fromAddress, String fromName, String subject, String message, Set<String> toAddresses) {
        this.fromAddress = fromAddress;
        this.fromName = fromName;
        this.subject = subject;
        this.message = message;
        this.toAddresses = toAddresses;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getFromName() {
        return fromName;
    }

    public String getToAddress() {
        return toAddress;
    }

    public Set<String> getToAddresses() {
        return toAddresses;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getHtmlMessage() {
        return htmlMessage;
    }

    public void setHtmlMessage(String htmlMessage) {
        this.htmlMessage = htmlMessage;
    }

    public String getReplyToAddress() {
        return replyToAddress;
    }

    public void setReplyToAddress(String replyToAddress) {
        this.replyToAddress = replyToAddress;
    }

    public File getAttachment() {
        return attachment;
    }

    public void setAttachment(File attachment) {
        this.attachment = attachment;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

}
