/*
 * Sends an invitation to open a document to one recipient, from the system address under the
 * inviter's display name or a branded sender name. The HTML version shows the inviter's own
 * message, escaped, plus a button whose target is the link and whose label comes from the bundle.
 * The plain-text body is instead a bundle text naming the sender, the document and the link.
 * Replies go to the inviter through the reply-to address.
 */
package com.tallara.online.service.email;

import com.tallara.online.domain.Document;
import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.dto.EmailDto;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.velocity.VelocityContext;

public class InvitationEmail extends BrandingEmail {

    private final String recipient;
    private final String senderEmail;
    private final String subject;
    private final String message;
    private String invitationMessage;
    private final String appRootUrl;
    private String link;

    public InvitationEmail(final String recipient, final String senderEmail, final String subject, final String message,
            final Document document, final String link, final String appRootUrl, final ResourceBundle bundle, BrandingConfigDto brandingConfig) {
        super(bundle, brandingConfig);
        this.recipient = recipient;
        this.senderEmail = senderEmail;
        this.subject = subject;
        this.message = message;
        this.appRootUrl = appRootUrl;
        this.link = link;
        // document must be non-null, since getName is called on it here and nowhere else.
        // Arguments follow the pattern order: sender address, document name, link.
        this.invitationMessage = MessageFormat.format(bundle.getString("email.invitation.message"), senderEmail, document.getName(), link);
    }

    @Override
    protected String getMessage() {
        // The caller's message goes into the HTML only; the plain-text body uses
        // invitationMessage.
        return StringEscapeUtils.escapeHtml4(message);
    }

    @Override
    protected String getAppRootUrl() {
        return appRootUrl;
    }

    @Override
    protected VelocityContext getContext() {
        // Adds link and buttonLabel to the base context, the two extra keys made available to
        // emailInvitation.html.
        final VelocityContext context = super.getContext();
        final String openDocumentLabel = getResourceBundle().getString("email.invitation.html.openDocument");
        context.put("link", link);
        context.put("buttonLabel", openDocumentLabel);
        return context;
    }

    @Override
    protected EmailDto getEmailData() {
        // Returns the branded sender name when one is set, otherwise the sender address followed
        // by the "via" suffix.
        String fromName = getEmailFromField(senderEmail);
        String htmlMessage = fillTemplate("emailInvitation.html", getContext());
        EmailDto emailData = new EmailDto(Email.TALLARA_FROM_ADDRESS, fromName, subject, invitationMessage, recipient);
        emailData.setHtmlMessage(htmlMessage);
        emailData.setReplyToAddress(senderEmail);
        return emailData;
    }

}
