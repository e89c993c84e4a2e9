/*
 * Sends a password-reset link to one recipient, without branding. The constructor builds the link
 * from the root URL and the token, then formats it into the bundle message. getEmailData builds
 * its own Velocity context with the same three keys BrandingEmail uses and renders
 * resetPasswordEmail.html.
 */
package com.tallara.online.service.email;

import com.tallara.online.dto.EmailDto;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.velocity.VelocityContext;

public class ResetPasswordEmail extends Email {

    private final String recipient;
    private final String subject;
    private final String message;
    private final String rootUrl;

    public ResetPasswordEmail(final String recipient, final String token, final String rootUrl, final ResourceBundle bundle) {
        super(bundle);
        this.recipient = recipient;
        this.rootUrl = rootUrl;
        this.subject = bundle.getString("email.resetPassword.subject");
        // For example, root "R" and token "T" give "R/resetPassword.xhtml?token=T".
        final String url = MessageFormat.format("{0}/resetPassword.xhtml?token={1}", rootUrl, token);
        this.message = MessageFormat.format(bundle.getString("email.resetPassword.message"), url);
    }

    @Override
    protected EmailDto getEmailData() {
        final VelocityContext context = new VelocityContext();
        // The same message string serves as both the template text and the plain-text body.
        context.put(TEXT_PLACEHOLDER, message);
        context.put(FOOTER_TEXT_PLACEHOLDER, getFooterText());
        context.put(LOGO_URL_PLACEHOLDER, getLogoUrl(rootUrl));

        String htmlMessage = fillTemplate("resetPasswordEmail.html", context);
        EmailDto emailData = new EmailDto(Email.TALLARA_FROM_ADDRESS, Email.TALLARA_NAME, subject, message, recipient);
        emailData.setHtmlMessage(htmlMessage);
        return emailData;
    }
}
