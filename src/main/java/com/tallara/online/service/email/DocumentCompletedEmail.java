/*
 * Sends a completion notice without an attachment. Its body, from
 * email.documentCompletedAndBig.message, receives the document name and the app root URL, so
 * recipients reach the document through the application. It shares its subject key with the
 * attached variant. getEmailData renders documentCompletedEmail.html via getContext and returns an
 * EmailDto with both plain-text and HTML bodies.
 */
package com.tallara.online.service.email;

import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.dto.EmailDto;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class DocumentCompletedEmail extends BrandingEmail {

    private final Set<String> recipients;
    private final String subject;
    private final String message;
    private final String htmlText;
    private final String appRootUrl;

    public DocumentCompletedEmail(final Set<String> recipients, final String documentName, final ResourceBundle bundle, final String appRootUrl, BrandingConfigDto brandingConfig) {
        super(bundle, brandingConfig);
        this.recipients = recipients;
        this.appRootUrl = appRootUrl;
        this.subject = MessageFormat.format(bundle.getString("email.documentSignedCompleted.subject"), documentName);
        this.message = MessageFormat.format(bundle.getString("email.documentCompletedAndBig.message"), documentName, appRootUrl);
        // Only the document name is HTML-escaped; appRootUrl is passed unchanged into both bodies.
        this.htmlText = MessageFormat.format(bundle.getString("email.documentCompletedAndBig.message"), StringEscapeUtils.escapeHtml4(documentName), appRootUrl);
    }

    @Override
    protected String getMessage() {
        return htmlText;
    }

    @Override
    protected String getAppRootUrl() {
        return appRootUrl;
    }

    @Override
    protected EmailDto getEmailData() {
        String htmlMessage = fillTemplate("documentCompletedEmail.html", getContext());
        EmailDto emailData = new EmailDto(Email.TALLARA_FROM_ADDRESS, Email.TALLARA_NAME, subject, message, recipients);
        emailData.setHtmlMessage(htmlMessage);
        return emailData;
    }

}
