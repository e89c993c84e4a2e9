/*
 * Sends a document as an attachment to a set of recipients on behalf of a user, with the user's
 * own subject and message. The message is escaped for the HTML template but used unchanged as the
 * plain-text body. The display name comes from the branding config or the user's address. The
 * system address stays the sender, and the user's address becomes the reply-to.
 */
package com.tallara.online.service.email;

import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.dto.EmailDto;

import java.io.File;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class SendDocumentEmail extends BrandingEmail {

    private final String senderEmail;
    private final Set<String> recipients;
    private final String subject;
    private final String message;
    private final String attachmentName;
    private final File attachment;
    private final String appRootUrl;

    public SendDocumentEmail(final String senderEmail, final Set<String> recipients, final String attachmentName, final File attachment, final String subject, final String message, final String appRootUrl, final ResourceBundle resources, BrandingConfigDto brandingConfig) {
        super(resources, brandingConfig);
        this.senderEmail = senderEmail;
        this.recipients = recipients;
        // Unlike DocumentCompletedAttachedEmail, this name is used as given, without adding a file
        // extension.
        this.attachmentName = attachmentName;
        this.attachment = attachment;
        this.subject = subject;
        this.message = message;
        this.appRootUrl = appRootUrl;
    }

    @Override
    protected String getMessage() {
        return StringEscapeUtils.escapeHtml4(message);
    }

    @Override
    protected String getAppRootUrl() {
        return appRootUrl;
    }

    @Override
    protected EmailDto getEmailData() {
        String htmlMessage = fillTemplate("sendDocumentEmail.html", getContext());
        // Returns the branded sender name, or the sender address with the "via" suffix when no
        // branding name is set.
        String fromName = getEmailFromField(senderEmail);
        EmailDto emailData = new EmailDto(Email.TALLARA_FROM_ADDRESS, fromName, subject, message, recipients);
        emailData.setHtmlMessage(htmlMessage);
        emailData.setReplyToAddress(senderEmail);
        emailData.setAttachmentName(attachmentName);
        emailData.setAttachment(attachment);
        return emailData;
    }
}
