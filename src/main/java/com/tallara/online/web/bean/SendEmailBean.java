/*
 * Sends a document by email to addresses typed into the dialog and supplies the dialog's default
 * subject and message. sendDocument validates the address text, turns it into a set of addresses,
 * delegates sending to DocumentService, then shows a confirmation and writes an audit entry only
 * when a document comes back. The bean implements EmailBean so SavedEmailsBean can replace its
 * subject and message or restore the defaults. documentExtId and documentName must be set before
 * sending or building defaults.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.SavedEmailType;
import com.tallara.online.domain.User;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.utils.JsfUtils;
import com.tallara.online.utils.WebUtils;
import com.tallara.online.web.validator.EmailsValidator;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Responsible for displaying the <code>sendEmail</code> popup and reporting the result.
 */
@ManagedBean(name = "sendEmailBean")
@ViewScoped
public class SendEmailBean implements EmailBean {
    /**
     * Resource keys for the confirmation; the body message gets the joined recipient list as its
     * argument.
     */
    private static final String EMAIL_SENT_HEADER = "sendEmail.emailSent";

    private static final String EMAIL_SENT_TO_USERS = "sendEmail.sentToUsers";

    /**
     * Default message pattern, filled with the current user's email as {0} and documentName as
     * {1}.
     */
    private static final String SEND_DOC_MESSAGE_KEY = "email.sendDocument.message";

    /**
     * Default subject pattern, filled with documentName as {0}.
     */
    private static final String SEND_DOC_SUBJECT_KEY = "email.sendDocument.subject";

    /**
     * Client id of the address text area, used to attach the validation error to that field.
     */
    private static final String EMAILS_TEXT_AREA = "sendDocument:sendEmailForm:emails";

    private String documentExtId;

    private String documentName;

    private String emailAddresses;

    private String message;

    private String subject;

    /**
     * Sends document to specified users via email.
     */
    public void sendDocument() {
        // validate the emails first
        boolean validationPassed = true;
        // Returns null when every address is valid, otherwise the message to show.
        FacesMessage failMessage = new EmailsValidator().validateEmails(EMAILS_TEXT_AREA, emailAddresses);
        if (failMessage != null) {
            // Flags the request as failed and attaches the message to the text area, then the
            // method returns before sending.
            FacesContext.getCurrentInstance().validationFailed();
            FacesContext.getCurrentInstance().addMessage(EMAILS_TEXT_AREA, failMessage);
            validationPassed = false;
        }
        if (!validationPassed) {
            return;
        }
        Set<String> emails = new HashSet<String>();
        emails.addAll(EmailsValidator.splitValues(emailAddresses));
        User currentUser = UserData.user();
        // Access code hash held in the session for this document, passed on to the sending
        // service.
        String accessCodeHash = UserData.getAccessCodeHash(documentExtId);
        ResourceBundle resourceBundle = WebUtils.getResourceBundle();
        String applicationRootUrl = WebUtils.getApplicationRootUrl();
        DocumentService docService = new DocumentService();
        Document document =
            docService
                .sendDocumentViaEmail(documentExtId, emails, subject, message, applicationRootUrl, resourceBundle,
                    currentUser, accessCodeHash);
        // A null result skips both the confirmation and the audit entry.
        if (document != null) {
            JsfUtils.showInfo(null, EMAIL_SENT_HEADER, EMAIL_SENT_TO_USERS, StringUtils.join(emails, ", "));
            // audit log
            AuditDocumentService auditService = new AuditDocumentService();
            auditService.emailDocumentEvent(UserData.user(), document);
        }
    }

    /** @return current instance of this bean */
    public static SendEmailBean getCurrentInstance() {
        FacesContext context = FacesContext.getCurrentInstance();
        Application app = context.getApplication();
        // Resolves the EL name so the container's view-scoped instance bound to the dialog is
        // returned.
        return app.evaluateExpressionGet(context, "#{sendEmailBean}", SendEmailBean.class);
    }

    /**
     * @return the documentExtId
     */
    public String getDocumentExtId() {
        return documentExtId;
    }

    /**
     * @param documentExtId The documentExtId to set.
     */
    public void setDocumentExtId(String documentExtId) {
        this.documentExtId = documentExtId;
    }

    /**
     * @param documentName The documentName to set.
     */
    public void setDocumentName(String documentName) {
        // Used by setDefaultValues and by SavedEmailsBean's {0} substitution.
        this.documentName = documentName;
    }

    @Override
    public String getDocumentName() {
        return documentName;
    }

    /**
     * @return the emailAddresses
     */
    public String getEmailAddresses() {
        return emailAddresses;
    }

    /**
     * @param emailAddresses the emailAddresses to set
     */
    public void setEmailAddresses(String emailAddresses) {
        this.emailAddresses = emailAddresses;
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
        // Example: a subject pattern "Document {0}" with documentName "Offer.pdf" gives "Document
        // Offer.pdf".
        subject = MessageFormat.format(WebUtils.getMessage(SEND_DOC_SUBJECT_KEY), documentName);
        message = MessageFormat.format(WebUtils.getMessage(SEND_DOC_MESSAGE_KEY),
                UserData.user().getEmail(), documentName);
    }

    @Override
    public SavedEmailType getSavedEmailType() {
        // Tells SavedEmailsBean which saved templates belong to this dialog.
        return SavedEmailType.SEND_DOCUMENT;
    }
}
