/*
 * Entry point through which callers send each kind of email. Most methods build one Email subclass
 * from their arguments and call send on it. Feedback and notifications instead build an EmailDto
 * directly and hand it to EmailUtils. The class has no fields, so one instance can serve any
 * number of sends. Bundles and branding configs pass through unchanged, and the branding-aware
 * emails treat a null config as "use the defaults".
 */
package com.tallara.online.service.email;

import com.tallara.online.domain.Document;
import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.dto.EmailDto;
import com.tallara.online.utils.EmailUtils;

import java.io.File;
import java.util.ResourceBundle;
import java.util.Set;

public class EmailService {

    public void sendInvitationEmail(final String recipient, final String senderEmail, final String subject,
            final String message, final Document document, final String link, final String appRootUrl,
            final ResourceBundle bundle, BrandingConfigDto brandingConfig) {
        InvitationEmail invitationEmail = new InvitationEmail(recipient, senderEmail, subject, message, document, link,
                appRootUrl, bundle, brandingConfig);
        invitationEmail.send();
    }

    /**
     * No branding config is taken here. ResetPasswordEmail extends Email directly, so it always
     * uses the bundle footer and the unbranded logo URL.
     */
    public void sendResetPasswordEmail(final String emailAddress, final String token, final String appRootUrl,
            final ResourceBundle bundle) {
        ResetPasswordEmail resetPasswordEmail = new ResetPasswordEmail(emailAddress, token, appRootUrl, bundle);
        resetPasswordEmail.send();
    }

    public void sendDocumentSignedEmail(final String emailAddress, final String replyToAddress, final String documentName,
            final String appRootUrl, final ResourceBundle bundle, BrandingConfigDto brandingConfig) {
        // emailAddress is the recipient. replyToAddress is both the reply-to and the address named
        // in the message text.
        DocumentSignedEmail documentSignedEmail = new DocumentSignedEmail(emailAddress, replyToAddress, documentName,
            appRootUrl, bundle, brandingConfig);
        documentSignedEmail.send();
    }

    public void sendDocumentCompletedEmail(final Set<String> emailAddresses, final String documentName,
            final File documentFile, final ResourceBundle userBundle, final String appRootUrl,
            BrandingConfigDto brandingConfig) {
        BrandingEmail documentCompletedEmail;
        // A null file selects the link-based DocumentCompletedEmail; any non-null file is attached
        // through DocumentCompletedAttachedEmail. Both are typed as BrandingEmail, so one send
        // call serves either case.
        if (documentFile == null) {
            documentCompletedEmail = new DocumentCompletedEmail(emailAddresses, documentName, userBundle, appRootUrl, brandingConfig);
        } else {
            documentCompletedEmail = new DocumentCompletedAttachedEmail(emailAddresses, documentName, documentFile,
                    userBundle, appRootUrl, brandingConfig);
        }
        documentCompletedEmail.send();
    }

    public void sendDocument(final String senderEmail, final Set<String> recipientEmails, final String attachmentName,
            final File attachment, final String subject, final String message, final String appRootUrl,
            final ResourceBundle bundle, BrandingConfigDto brandingConfig) {
        // The caller's attachmentName is kept as given, with no extension added.
        SendDocumentEmail sendDocumentEmail = new SendDocumentEmail(senderEmail, recipientEmails, attachmentName, attachment,
                subject, message, appRootUrl, bundle, brandingConfig);
        sendDocumentEmail.send();
    }

    public void sendFeedbackEmail(final String senderName, final String senderEmail, final String message) {
        // Feedback goes to the contact address. The system address is the sender, and the user's
        // name is the display name. The user's email is used only as the reply-to, so answers
        // reach them.
        EmailDto emailData = new EmailDto(Email.TALLARA_FROM_ADDRESS, senderName, "TallaRa Feedback", message,
                Email.TALLARA_CONTACT_ADDRESS);
        emailData.setReplyToAddress(senderEmail);
        EmailUtils.sendEmail(emailData);
    }

    public void sendMeNotification(final String subject, final String message) {
        // Internal notice from the system to the contact address, as plain text only, with no
        // template and no HTML body.
        EmailDto emailData = new EmailDto(Email.TALLARA_FROM_ADDRESS, Email.TALLARA_NAME, subject, message, Email.TALLARA_CONTACT_ADDRESS);
        EmailUtils.sendEmail(emailData);
    }

}
