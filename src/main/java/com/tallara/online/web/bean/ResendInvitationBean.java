/*
 * Resends a signing invitation by email and supplies the default subject and message for the
 * resend dialog. The bean implements EmailBean, so SavedEmailsBean can read and overwrite its
 * subject and message and restore the defaults through setDefaultValues. The invitation and
 * documentName must be set before sendDocument or setDefaultValues run. sendDocument gathers the
 * signer address, current user, root URL, bundle and invitation link, sends one email, then shows
 * a confirmation and writes an audit entry.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.SavedEmailType;
import com.tallara.online.domain.User;
import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.service.email.EmailService;
import com.tallara.online.utils.JsfUtils;
import com.tallara.online.utils.WebUtils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.faces.application.Application;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

/**
 * Responsible for displaying the <code>resendInvitation</code> popup.
 */
@ManagedBean(name = "resendInvitationBean")
@ViewScoped
public class ResendInvitationBean implements EmailBean {
    /**
     * Resource keys for the confirmation shown after sending; the signer address is passed to the
     * body message as its argument.
     */
    private static final String EMAIL_SENT_HEADER = "resendInvitation.emailSent";

    private static final String EMAIL_SENT_TO_USERS = "resendInvitation.sentToUsers";

    /**
     * Default message pattern; setDefaultValues fills {0} with the current user's email and {1}
     * with documentName.
     */
    private static final String RESEND_MESSAGE_KEY = "email.resendInvitation.message";

    /**
     * Default subject pattern; only {0}, the current user's email, is filled in.
     */
    private static final String RESEND_SUBJECT_KEY = "email.resendInvitation.subject";

    private Invitation invitation;

    private String documentName;

    private String message;

    private String subject;

    /**
     * Resends the invitation for signature to the invited signer.
     */
    public void sendDocument() {
        // Requires a non-null invitation; its signer is the only recipient of the resent email.
        String emailAddress = invitation.getSigner().getEmail();
        User sender = UserData.user();
        String appUrl = WebUtils.getApplicationRootUrl();
        ResourceBundle bundle = WebUtils.getResourceBundle();
        Document doc = invitation.getDocument();
        // get invitation link with valid doc and invite codes
        String invitationLink = WebUtils.buildInvitationUrl(appUrl, doc.getExternalId(), invitation.getExternalId());
        // Branding is looked up for the document's author, not for the sender, so another user
        // resending still gets the author's branding.
        UserService userService = new UserService();
        BrandingConfigDto brandingConfig = userService.getBrandingConfig(doc.getAuthor());
        // send email
        EmailService emailService = new EmailService();
        // Subject and message are whatever the dialog or the saved-template bean last left in the
        // fields.
        emailService.sendInvitationEmail(emailAddress, sender.getEmail(), subject, message, doc, invitationLink, appUrl,
            bundle, brandingConfig);
        // Reached only if sendInvitationEmail returns normally; an exception skips both the
        // confirmation and the audit entry.
        JsfUtils.showInfo(null, EMAIL_SENT_HEADER, EMAIL_SENT_TO_USERS, emailAddress);
        // create audit log
        AuditDocumentService auditService = new AuditDocumentService();
        auditService.resendInvitationEvent(sender, invitation);
    }

    /** @return current instance of this bean */
    public static ResendInvitationBean getCurrentInstance() {
        FacesContext context = FacesContext.getCurrentInstance();
        Application app = context.getApplication();
        // Resolves the EL name so the container's view-scoped instance is returned, which is the
        // one the dialog fields are bound to.
        return app.evaluateExpressionGet(context, "#{resendInvitationBean}", ResendInvitationBean.class);
    }

    /**
     * @return the invitation
     */
    public Invitation getInvitation() {
        return invitation;
    }

    /**
     * @param invitation the invitation to set
     */
    public void setInvitation(Invitation invitation) {
        this.invitation = invitation;
    }

    /**
     * @param documentName The documentName to set.
     */
    public void setDocumentName(String documentName) {
        // Used by setDefaultValues and by SavedEmailsBean, which swaps this name with the {0}
        // placeholder when saving and applying templates.
        this.documentName = documentName;
    }

    @Override
    public String getDocumentName() {
        return documentName;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public void setDefaultValues() {
        String email = UserData.user().getEmail();
        subject = MessageFormat.format(WebUtils.getMessage(RESEND_SUBJECT_KEY), email);
        message = MessageFormat.format(WebUtils.getMessage(RESEND_MESSAGE_KEY), email, documentName);
    }

    @Override
    public SavedEmailType getSavedEmailType() {
        // Tells SavedEmailsBean which list of saved templates belongs to this dialog.
        return SavedEmailType.RESEND_INVITATION;
    }
}
