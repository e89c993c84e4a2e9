/*
 * Tells one recipient that a document was signed, naming the signer's address and the document.
 * Both bodies come from email.documentSigned.default.message, with arguments in the order reply-to
 * address, then document name. The HTML version escapes both arguments. getEmailData renders
 * documentSignedEmail.html and sets the reply-to, so answers go to that address and not to the
 * system sender.
 */
package com.tallara.online.service.email;

import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.dto.EmailDto;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringEscapeUtils;

public class DocumentSignedEmail extends BrandingEmail {

    private final String recipient;
    private final String replyToAddress;
    private final String subject;
    private String defaultMessage;
    private String message;
    private final String htmlText;
    private final String appRootUrl;

    public DocumentSignedEmail(final String recipient, final String replyToAddress, final String documentName, final String appRootUrl, final ResourceBundle bundle, BrandingConfigDto brandingConfig) {
        super(bundle, brandingConfig);
        this.recipient = recipient;
        this.replyToAddress = replyToAddress;
        this.appRootUrl = appRootUrl;
        this.subject = MessageFormat.format(bundle.getString("email.documentSigned.subject"), documentName);
        this.defaultMessage = MessageFormat.format(bundle.getString("email.documentSigned.default.message"), replyToAddress, documentName);
        // This is the plain-text body placed in the EmailDto; the HTML body is built separately
        // below.
        this.message = defaultMessage; // TODO: allow to set custom message?
        this.htmlText = MessageFormat.format(bundle.getString("email.documentSigned.default.message"),
                StringEscapeUtils.escapeHtml4(replyToAddress), StringEscapeUtils.escapeHtml4(documentName));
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
        String htmlMessage = fillTemplate("documentSignedEmail.html", getContext());
        // A single recipient is passed as a String, whereas the completion emails pass a Set.
        EmailDto emailData = new EmailDto(Email.TALLARA_FROM_ADDRESS, Email.TALLARA_NAME, subject, message, recipient);
        emailData.setHtmlMessage(htmlMessage);
        emailData.setReplyToAddress(replyToAddress);
        return emailData;
    }

}
