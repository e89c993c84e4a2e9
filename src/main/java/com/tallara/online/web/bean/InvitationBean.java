/*
 * Backs the invitation dialog that sends signature invitations for a document. setDocumentExtId
 * resets all dialog state before it stores the id. The dialog works in one of two modes: field
 * mode, when the document has roles, takes one email per role from roleEmails; otherwise emails
 * come from a free text area. inviteSignersForDocument validates the emails and sends them through
 * InvitationService, either all on the document or, with sendSeparateCopy, one on the document and
 * each of the rest on a fresh copy. It writes audit events and updates the current ListBean's
 * model when that list shows documents.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentRole;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.SavedEmailType;
import com.tallara.online.domain.User;
import com.tallara.online.dto.SignatureRequestDto;
import com.tallara.online.service.DocumentFieldsService;
import com.tallara.online.service.InvitationService;
import com.tallara.online.service.TemplateService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.utils.JsfUtils;
import com.tallara.online.utils.RedirectSignType;
import com.tallara.online.utils.WebUtils;
import com.tallara.online.web.validator.EmailsValidator;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ManagedBean(name = "invitationBean")
@SessionScoped
public class InvitationBean implements EmailBean {

    private static final Logger log = Logger.getLogger(InvitationBean.class);

    /**
     * Client ids of the two input components; errors are attached to whichever one the current
     * mode uses.
     */
    private static final String EMAILS_TEXT_AREA = "invitationForm:textAreaEmails";
    private static final String ROLE_EMAILS_TABLE = "invitationForm:roleEmails";
    private static final String INVITATION_DIALOG_STANDARD_HEADER_TEXT_KEY = "invitation.sendForSignature";
    private static final String INVITATION_DIALOG_NO_SIGNERS_HEADER_TEXT_KEY = "invitation.allSignersInvited";
    private static final String INVITATION_HTML_MESSAGE_KEY = "email.invitation.html.message";
    private static final String INVITATION_SUBJECT_KEY = "email.invitation.subject";
    private static final String EMAILS_REQUIRED_TEXT_KEY = "invitation.emails.requiredMessage";
    private static final String EMAIL_REQUIRED_TEXT_KEY = "invitation.email.requiredMessage";
    private static final String ERROR_FORMAT_MESSAGE_KEY = "invitation.emails.validatorMessage";
    private static final String INVITATION_SENT_SUMMARY_KEY = "invitation.invitationSent";
    private static final String USER_IS_INVITED_TEXT_KEY = "invitation.userIsInvited";

    private String documentExtId;
    private String documentName;
    private RedirectSignType redirectTo;
    /**
     * Null until first asked. isFieldMode fills it lazily from the document's roles, and
     * setDocumentExtId clears it.
     */
    private Boolean fieldMode;
    private String textAreaEmails;
    /**
     * Holds one row per role in field mode. getRoleEmails builds it lazily, and it is rebuilt
     * after a preview.
     */
    private List<RoleEmail> roleEmails;
    private String subject;
    private String message;
    /**
     * When true, the first email is invited on this document and every other email on its own new
     * copy of it.
     */
    private boolean sendSeparateCopy;

    private TemplateService templateService = new TemplateService();
    private AuditDocumentService auditDocumentService = new AuditDocumentService();

    /**
     * Resolves the bean through its EL name, so JSF creates it in the session if it is not there
     * yet.
     */
    public static InvitationBean getCurrentInstance() {
        FacesContext context = FacesContext.getCurrentInstance();
        Application app = context.getApplication();
        return app.evaluateExpressionGet(context, "#{invitationBean}", InvitationBean.class);
    }

    public void inviteSignersForDocument() {
        List<String> emails;
        if (isFieldMode()) {
            emails = new ArrayList<>();
            for (RoleEmail roleEmail : roleEmails) {
                String email = roleEmail.getEmail();
                if (StringUtils.isNotBlank(email)) {
                    emails.add(email.trim().toLowerCase());
                }
            }
        } else {
            emails = EmailsValidator.splitValues(textAreaEmails);
        }

        boolean emailsRequiredOk;
        if (isEmailRequired(emails)) {
            FacesContext.getCurrentInstance().validationFailed();
            if (isFieldMode()) {
                int count = getRoleEmails().size();
                // A plural message needs more than one role row; zero or one row gets the singular
                // text.
                String requiredErrorText = count > 1 ? EMAILS_REQUIRED_TEXT_KEY : EMAIL_REQUIRED_TEXT_KEY;
                JsfUtils.showError(ROLE_EMAILS_TABLE, requiredErrorText);
            } else {
                JsfUtils.showError(EMAILS_TEXT_AREA, EMAILS_REQUIRED_TEXT_KEY);
            }
            emailsRequiredOk = false;
        } else {
            emailsRequiredOk = true;
        }

        // Format is checked only after the emptiness check passes, so an empty list yields one
        // message, not two.
        if (emailsRequiredOk && areEmailsValid(emails)) {
            if (! sendSeparateCopy) {
                sendInvitations(documentExtId, emails);
            } else {
                // The first address keeps the original document. For example, [a, b, c] invites a
                // on documentExtId, and b and c on two new copies.
                String firstEmail = emails.remove(0);
                sendInvitation(documentExtId, firstEmail);

                for (String email : emails) {
                    // Each copy is made from documentExtId, which still names the original at this
                    // point.
                    String copiedDocumentExtId = copyTemplateDocument().getExternalId();
                    sendInvitation(copiedDocumentExtId, email);
                }
            }

            ListBean listBean = ListBean.getCurrentInstance();
            if (listBean.getListItemType().equals(ListItemType.DOCUMENT)) {
                listBean.update();
            }
        }
    }

    /**
     * Copies the current document and switches the bean to the copy, so later calls in this dialog
     * act on the copy.
     */
    public void copyDocumentFromTemplate() {
        Document document = copyTemplateDocument();
        documentExtId = document.getExternalId();
    }

    /**
     * Builds one DocumentDto with the shared subject, the HTML-escaped message and one signer per
     * email. It sends them in a single service call, audits the returned invitations and shows one
     * info message per address.
     */
    private void sendInvitations(String documentExtId, List<String> emails) {
        User inviter = UserData.user();
        InvitationService invitationService = new InvitationService();

        String linkBaseUrl = WebUtils.getApplicationRootUrl();
        ResourceBundle resourceBundle = WebUtils.getResourceBundle();

        SignatureRequestDto.DocumentDto documentDto = new SignatureRequestDto.DocumentDto(documentExtId);
        documentDto.setSubject(subject);
        documentDto.setMessage(WebUtils.escapeHtml(message));

        // Each signer carries its role. A row is included only if its trimmed, lowercased email is
        // in the given list. That lets sendInvitation pass one address and invite just the roles
        // that hold it, including several roles with the same address.
        if (isFieldMode()) {
            for (RoleEmail roleEmail : getRoleEmails()) {
                String email = roleEmail.getEmail();
                if (StringUtils.isNotBlank(email) && emails.contains(email.trim().toLowerCase())) {
                    SignatureRequestDto.SignerDto signerDto = new SignatureRequestDto.SignerDto(email.trim().toLowerCase(), roleEmail.getRole());
                    documentDto.addSigner(signerDto);
                }
            }
        } else {
            for (String email : emails) {
                SignatureRequestDto.SignerDto signerDto = new SignatureRequestDto.SignerDto(email.trim().toLowerCase());
                documentDto.addSigner(signerDto);
            }
        }

        Set<Invitation> invitations = invitationService.inviteSignersForDocument(documentDto, inviter, linkBaseUrl, resourceBundle);
        auditDocumentService.inviteSignerEvent(inviter, invitations);

        for (String email : emails) {
            JsfUtils.showInfo(null, INVITATION_SENT_SUMMARY_KEY, USER_IS_INVITED_TEXT_KEY, new Object[]{email});
        }

        ListBean listBean = ListBean.getCurrentInstance();
        if (listBean.getListItemType().equals(ListItemType.DOCUMENT)) {
            listBean.getListModel().addInvitations(documentExtId, invitations);
        }
    }

    private void sendInvitation(String documentExtId, String email) {
        sendInvitations(documentExtId, Arrays.asList(email));
    }

    /**
     * Copies the document named by documentExtId, under documentName, for the current user. It
     * audits the copy with both the source id and the new document. On a document list, the copy's
     * image is registered and the copy is added to the model with a null folder id.
     */
    private Document copyTemplateDocument() {
        User user = UserData.user();
        Document document = templateService.copyDocument(user, documentName, documentExtId);

        auditDocumentService.copyDocumentEvent(user, documentExtId, document);

        // document list update
        ListBean listBean = ListBean.getCurrentInstance();
        if (listBean.getListItemType().equals(ListItemType.DOCUMENT)) {
            WebUtils.addDocumentImage(document.getExternalId(), document.getImage());
            listBean.getListModel().addDocument(document, null);
        }
        return document;
    }

    /**
     * Sets the preview flag in the HTTP session and redirects to the sign page for this document.
     * isShowAfterDocumentPreview reads and clears that flag when the dialog is shown again. A
     * failed redirect is only logged.
     */
    public void previewDocument() {
        WebUtils.getSession().setAttribute(WebUtils.PREVIEW_MODE_ATTRIBUTE, true);
        String documentUrl = WebUtils.buildSignDocumentUrl(documentExtId, redirectTo);
        FacesContext context = FacesContext.getCurrentInstance();
        ExternalContext extCtx = context.getExternalContext();
        // encodeRedirectURL lets the servlet container add the session id to the URL when cookies
        // are not in use.
        String encodedURL = ((HttpServletResponse) extCtx.getResponse()).encodeRedirectURL(documentUrl);
        try {
            extCtx.redirect(encodedURL);
        } catch (IOException e) {
            log.error("Error occured during redirection", e);
        }
    }

    public boolean isShowAfterDocumentPreview() {
        HttpSession session = WebUtils.getSession();
        Boolean previewMode = (Boolean) session.getAttribute(WebUtils.PREVIEW_MODE_ATTRIBUTE);

        if (previewMode != null) {
            session.removeAttribute(WebUtils.PREVIEW_MODE_ATTRIBUTE);
            fieldMode = hasRoles();
            if (fieldMode) {
                List<RoleEmail> prevRoleEmails = getRoleEmails();
                List<DocumentRole> documentRoles = loadRoles();
                roleEmails = new ArrayList<>();

                for (DocumentRole documentRole : documentRoles) {
                    String email = findEmailForRole(prevRoleEmails, documentRole.getName());
                    roleEmails.add(new RoleEmail(documentRole.getName(), email));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Lazily builds one empty row per role returned by findRolesToFill. The list is kept until
     * setDocumentExtId clears it or a preview rebuilds it.
     */
    public List<RoleEmail> getRoleEmails() {
        if (roleEmails == null) {
            List<DocumentRole> documentRoles = loadRoles();
            roleEmails = new ArrayList<>();
            for (DocumentRole documentRole : documentRoles) {
                roleEmails.add(new RoleEmail(documentRole.getName()));
            }
        }
        return roleEmails;
    }

    /**
     * False when no document is set. Otherwise the result of documentHasRoles is cached in
     * fieldMode until the next setDocumentExtId.
     */
    public boolean isFieldMode() {
        if (documentExtId == null) {
            return false;
        }
        if (fieldMode == null) {
            fieldMode = hasRoles();
        }

        return fieldMode;
    }

    /**
     * Null when no document is set. In field mode with no roles left to fill, the header says all
     * signers are invited; otherwise the standard send header is used.
     */
    public String getDialogHeader() {
        if (documentExtId == null) {
            return null;
        }

        String messageKey;
        if (isFieldMode() && getRoleEmails().isEmpty()) {
            messageKey = INVITATION_DIALOG_NO_SIGNERS_HEADER_TEXT_KEY;
        } else {
            messageKey = INVITATION_DIALOG_STANDARD_HEADER_TEXT_KEY;
        }

        return WebUtils.getMessage(messageKey);
    }

    private boolean isEmailRequired(List<String> emails) {
        return emails.isEmpty();
    }

    /**
     * Field mode checks each collected email and reports only the first bad one, with its address.
     * Text-area mode validates the raw text as a whole and adds the validator's own message.
     */
    private boolean areEmailsValid(List<String> emails) {
        EmailsValidator validator = new EmailsValidator();

        if (isFieldMode()) {
            for (String email : emails) {
                if (! validator.isEmailFormatValid(email)) {
                    FacesContext.getCurrentInstance().validationFailed();
                    JsfUtils.showError(ROLE_EMAILS_TABLE, ERROR_FORMAT_MESSAGE_KEY, new Object[]{email});
                    return false;
                }
            }
        } else {
            FacesMessage facesMessage = validator.validateEmails(EMAILS_TEXT_AREA, textAreaEmails);
            if (facesMessage != null) {
                FacesContext.getCurrentInstance().validationFailed();
                FacesContext.getCurrentInstance().addMessage(EMAILS_TEXT_AREA, facesMessage);
                return false;
            }
        }

        return true;
    }

    /**
     * The first matching row wins; null means no row had that role, so the new row starts without
     * an email.
     */
    private static String findEmailForRole(List<RoleEmail> list, String role) {
        for (RoleEmail roleEmail : list) {
            if (role.equals(roleEmail.getRole())) {
                return roleEmail.getEmail();
            }
        }
        return null;
    }

    private List<DocumentRole> loadRoles() {
        DocumentFieldsService documentFieldsService = new DocumentFieldsService();
        return documentFieldsService.findRolesToFill(documentExtId, UserData.user());
    }

    private boolean hasRoles() {
        DocumentFieldsService documentFieldsService = new DocumentFieldsService();
        return documentFieldsService.documentHasRoles(documentExtId, UserData.user());
    }

    public String getDocumentExtId() {
        return documentExtId;
    }

    /**
     * Every field is cleared first, so a document never inherits emails, roles, mode, subject or
     * message from the previous one, even when the same id is set again.
     */
    public void setDocumentExtId(String documentExtId) {
        this.documentExtId = null;
        documentName = null;
        redirectTo = null;
        fieldMode = null;
        textAreaEmails = null;
        roleEmails = null;
        sendSeparateCopy = false;
        subject = null;
        message = null;
        this.documentExtId = documentExtId;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentName() {
        return documentName;
    }

    public RedirectSignType getRedirectTo() {
        return redirectTo;
    }

    public void setRedirectTo(RedirectSignType redirectTo) {
        this.redirectTo = redirectTo;
    }

    public String getTextAreaEmails() {
        return textAreaEmails;
    }

    public void setTextAreaEmails(String textAreaEmails) {
        this.textAreaEmails = textAreaEmails;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean getSendSeparateCopy() {
        return sendSeparateCopy;
    }

    public void setSendSeparateCopy(boolean value) {
        sendSeparateCopy = value;
    }

    /**
     * Always false, and the setter below discards its input, so this property never turns on.
     */
    public boolean getSendSeparateCopyFree() {
        return false;
    }

    public void setSendSeparateCopyFree(boolean value) {
        // the value is ignored
    }

    /**
     * Subject and message are built from bundle patterns filled with the current user's email. The
     * message is also filled with documentName, so the name should be set before this call.
     */
    @Override
    public void setDefaultValues() {
        User user = UserData.user();
        subject = MessageFormat.format(WebUtils.getMessage(INVITATION_SUBJECT_KEY), user.getEmail());
        message = MessageFormat.format(WebUtils.getMessage(INVITATION_HTML_MESSAGE_KEY), user.getEmail(), documentName);
    }

    public SavedEmailType getSavedEmailType() {
        return SavedEmailType.INVITATION;
    }

    /**
     * Pairs a role name with the email entered for it; only the email has a setter.
     */
    public static class RoleEmail {

        private String role;
        private String email;

        public RoleEmail(String role) {
            this.role = role;
        }

        public RoleEmail(String role, String email) {
            this.role = role;
            this.email = email;
        }

        public String getRole() {
            return role;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
