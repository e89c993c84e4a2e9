/*
 * Sends a completion notice with the finished document attached, from the system address to a set
 * of recipients. The constructor formats the subject and both bodies once from the bundle.
 * getEmailData later renders documentCompletedAttachedEmail.html through the inherited getContext.
 * It then packs the plain text, the HTML and the attachment into one EmailDto.
 */
package com.tallara.online.service.email;

import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.dto.EmailDto;
import com.tallara.online.utils.FileUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class DocumentCompletedAttachedEmail extends BrandingEmail {

    private final Set<String> recipients;
    private final String subject;
    private final String message;
    private final String htmlText;
    private final String appRootUrl;
    private final String attachmentName;
    private final File attachment;

    public DocumentCompletedAttachedEmail(final Set<String> recipients, final String documentName, final File attachment, final ResourceBundle bundle, final String appRootUrl, BrandingConfigDto brandingConfig) {
        super(bundle, brandingConfig);
        this.recipients = recipients;
        this.attachment = attachment;
        this.appRootUrl = appRootUrl;
        // Appends FileUtils.PDF only when the name does not already end with it, so the suffix is
        // never doubled. The subject and bodies still use documentName exactly as given.
        this.attachmentName = (documentName.endsWith(FileUtils.PDF)) ? documentName : documentName + FileUtils.PDF;
        this.subject = MessageFormat.format(bundle.getString("email.documentSignedCompleted.subject"), documentName);
        // The same pattern is formatted twice. This unescaped result becomes the plain-text body.
        // The variant below escapes the name and goes into the HTML template, so markup characters
        // in a document name are shown as text and not interpreted.
        this.message = MessageFormat.format(bundle.getString("email.documentSignedCompleted.message"), documentName);
        this.htmlText = MessageFormat.format(bundle.getString("email.documentSignedCompleted.message"), StringEscapeUtils.escapeHtml4(documentName));
    }

    @Override
    protected String getMessage() {
        // The escaped variant is what BrandingEmail.getContext places under the text placeholder.
        return htmlText;
    }

    @Override
    protected String getAppRootUrl() {
        return appRootUrl;
    }

    @Override
    protected EmailDto getEmailData() {
        String htmlMessage = fillTemplate("documentCompletedAttachedEmail.html", getContext());
        EmailDto emailData = new EmailDto(Email.TALLARA_FROM_ADDRESS, Email.TALLARA_NAME, subject, message, recipients);
        emailData.setHtmlMessage(htmlMessage);
        emailData.setAttachmentName(attachmentName);
        emailData.setAttachment(attachment);
        return emailData;
    }
}
