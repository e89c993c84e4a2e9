/*
 * Keeps the current user's saved email templates for the session, cached per SavedEmailType, and
 * lets a dialog pick, add or delete them while pushing the chosen subject and message into the
 * active EmailBean. setCurrentType must be called first: it picks the EmailBean, loads that type's
 * templates once, rebuilds the select list and applies the selection. Templates are stored with
 * the document name replaced by {0} and expanded back with the current document name when applied.
 * The select list always starts with a standard entry whose value and label are the localized
 * standard text, so currentEmailExtId holds either a template's external id or that text.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.SavedEmail;
import com.tallara.online.domain.SavedEmailType;
import com.tallara.online.service.UserData;
import com.tallara.online.service.email.SavedEmailService;
import com.tallara.online.utils.JsfUtils;
import com.tallara.online.utils.WebUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Manages the saved email templates of the current user.
 */

@ManagedBean(name = "savedEmailsBean")
@SessionScoped
public class SavedEmailsBean {
    private static final Logger log = Logger.getLogger(SavedEmailsBean.class);

    /**
     * Example: subject "Contract.pdf for review" with documentName "Contract.pdf" is stored as
     * "{0} for review" and applied to "Offer.pdf" as "Offer.pdf for review".
     */
    private static final String DOC_NAME_PLACE_HOLDER = "{0}";

    /**
     * The resolved text is both label and value of the standard entry, so comparing
     * currentEmailExtId with it detects the standard selection.
     */
    private static final String STANDARD_VALUE = "savedEmail.standard";
    private static final String DEFAULT_NAME = "savedEmail.dialog.defaultName";

    /**
     * Client id of the name input, so the uniqueness error is attached to that field.
     */
    private static final String EMAIL_NAME_INPUT = "savedEmailDialog:savedEmailForm:savedEmailName";
    private static final String NAME_UNIQUE_MESSAGE = "savedEmail.dialog.uniqueMessage";

    /**
     * Each type's list is fetched once per session; add and delete then update the cached list in
     * place instead of reloading it.
     */
    private Map<SavedEmailType, List<SavedEmail>> savedEmailsByType;

    private SavedEmailType currentType;
    private List<SelectItem> savedEmails;

    /**
     * Chosen in setCurrentType; stays null for types the switch does not map.
     */
    private EmailBean emailBean;

    private String currentEmailExtId;
    private String newEmailName;
    private boolean isDefault;

    /**
     * Add the new saved email.
     */
    public void addEmail() {
        log.debug("Add new Email template is called.");

        // Names are compared case-insensitively with every current label, including the standard
        // entry's label; validationFailed flags the request as failed before the error is shown.
        if (isDuplicate(newEmailName)) {
            FacesContext.getCurrentInstance().validationFailed();
            JsfUtils.showError(EMAIL_NAME_INPUT, NAME_UNIQUE_MESSAGE);
            return;
        }

        // Without an email bean there is no subject or message to save, so nothing is stored.
        if (emailBean != null) {
            SavedEmailService emailService = new SavedEmailService();
            // Subject and message are turned into templates before storing, so the document name
            // becomes {0}.
            SavedEmail email = emailService.addSavedEmail(UserData.user(), newEmailName, currentType,
                                                          toTemplate(emailBean.getSubject()),
                                                          toTemplate(emailBean.getMessage()),
                                                          isDefault);

            // In case this is default email template - set all others email templates as not default.
            if (isDefault) {
                // Mirrors the default flag locally so only the new template stays default in the
                // cache.
                for (SavedEmail savedEmail : getEmailsOfCurrentType()) {
                    savedEmail.setDefault(false);
                }
            }
            // refreshEmailList clears the selection, so the new template's id is set afterwards to
            // leave it selected.
            getEmailsOfCurrentType().add(email);
            refreshEmailList();
            currentEmailExtId = email.getExternalId();
        }
    }

    private boolean isDuplicate(String name) {
        for (SelectItem savedEmail : getSavedEmails()) {
            // A null name never matches, because equalsIgnoreCase(null) returns false.
            if (savedEmail.getLabel().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete the applied saved email.
     */
    public void delete() {
        log.debug("Delete is called to remove the saved email = " + currentEmailExtId);
        // Nothing is deleted when no entry or the standard entry is selected.
        if (currentEmailExtId == null || currentEmailExtId.equals(WebUtils.getMessage(STANDARD_VALUE))) {
            return;
        }

        SavedEmailService emailService = new SavedEmailService();
        emailService.deleteSavedEmail(UserData.user(), currentEmailExtId);
        // Must run before refreshEmailList, which nulls currentEmailExtId; if the id is not
        // cached, remove gets null and changes nothing.
        SavedEmail email = findCurrentEmail();
        getEmailsOfCurrentType().remove(email);
        // After the rebuild the selection falls back to a default template or the standard entry,
        // and applySelectedEmail loads it into the email bean.
        refreshEmailList();
        applySelectedEmail();
    }

    /**
     * @return true in case the current email is the standard one
     */
    public boolean isDeleteButtonDisabled() {
        // A null selection returns false, as equals is called on the standard text.
        return WebUtils.getMessage(STANDARD_VALUE).equals(currentEmailExtId);
    }

    /**
     * Callback to apply the new template.
     */
    public void onSavedEmailsChange() {
        // JSF has already set currentEmailExtId from the dropdown before this listener runs.
        applySelectedEmail();
    }

    private SavedEmail findCurrentEmail() {
        for (SavedEmail savedEmail : getEmailsOfCurrentType()) {
            // Callers reach this only after delete has rejected a null id.
            if (currentEmailExtId.equals(savedEmail.getExternalId())) {
                return savedEmail;
            }
        }
        return null;
    }

    /**
     * Reset must come first, since populateSelectItems only fills an empty list.
     */
    private void refreshEmailList() {
        resetFields();
        populateSelectItems();
    }

    private void resetFields() {
        savedEmails.clear();
        currentEmailExtId = null;
        newEmailName = null;
        isDefault = false;
    }

    private void populateSelectItems() {
        // Rebuilds only an empty list, so callers clear it beforehand through resetFields.
        if (savedEmails.isEmpty()) {
            savedEmails.add(new SelectItem(WebUtils.getMessage(STANDARD_VALUE),
                    WebUtils.getMessage(STANDARD_VALUE)));
            for (SavedEmail savedEmail : getEmailsOfCurrentType()) {
                savedEmails.add(new SelectItem(savedEmail.getExternalId(), savedEmail.getName()));
                // When nothing is selected, the first template flagged default in list order
                // becomes the selection.
                if (StringUtils.isBlank(currentEmailExtId) && savedEmail.isDefault()) {
                    currentEmailExtId = savedEmail.getExternalId();
                }
            }
            // With no default template the standard entry is selected.
            if (currentEmailExtId == null) {
                currentEmailExtId = WebUtils.getMessage(STANDARD_VALUE);
            }
        }
    }

    private void applySelectedEmail() {
        // With no matching id, as for the standard entry, the loop ends and the bean's defaults
        // are restored.
        for (SavedEmail savedEmail : getEmailsOfCurrentType()) {
            if (savedEmail.getExternalId().equals(currentEmailExtId)) {
                emailBean.setSubject(fromTemplate(savedEmail.getSubject()));
                emailBean.setMessage(fromTemplate(savedEmail.getMessage()));
                return;
            }
        }
        // In case STANDARD values selected restore original messages.
        emailBean.setDefaultValues();
    }

    private String toTemplate(String from) {
        // String.replace swaps every literal occurrence, not a regex match.
        return from.replace(emailBean.getDocumentName(), DOC_NAME_PLACE_HOLDER);
    }

    private String fromTemplate(String from) {
        // Inverse of toTemplate, using the current bean's document name.
        return from.replace(DOC_NAME_PLACE_HOLDER, emailBean.getDocumentName());
    }

    public SavedEmailsBean() {
        this.savedEmailsByType = new HashMap<SavedEmailType, List<SavedEmail>>();
        this.savedEmails = new ArrayList<SelectItem>();
    }

    /**
     * Sets the currentType and loads saved emails (if they are not loaded already).
     * @param currentType active email type
     */
    public void setCurrentType(SavedEmailType currentType) {
        this.currentType = currentType;
        // currentType must not be null, since switching on a null enum throws
        // NullPointerException.
        switch (this.currentType) {
            case SEND_DOCUMENT:
                emailBean = SendEmailBean.getCurrentInstance();
                break;
            case INVITATION:
                emailBean = InvitationBean.getCurrentInstance();
                break;
            case RESEND_INVITATION:
                emailBean = ResendInvitationBean.getCurrentInstance();
                break;
            default:
                emailBean = null;
                break;

        }
        // Clears the previous type's select items and selection before rebuilding for the new
        // type.
        resetFields();
        if (savedEmailsByType.get(this.currentType) == null) {
            SavedEmailService emailService = new SavedEmailService();
            // Cached under the type so later calls for it skip the service.
            savedEmailsByType.put(currentType, emailService.getSavedEmails(UserData.user(), currentType));
        }
        populateSelectItems();
        // Overwrites the email bean's subject and message with the selected template or its
        // standard defaults.
        applySelectedEmail();
    }

    /**
     * @return the savedEmails
     */
    public List<SelectItem> getSavedEmails() {
        return savedEmails;
    }

    public String getCurrentEmailExtId() {
        return currentEmailExtId;
    }

    public void setCurrentEmailExtId(String currentEmailExtId) {
        this.currentEmailExtId = currentEmailExtId;
    }

    public void setNewEmailName(String newEmailName) {
        this.newEmailName = newEmailName;
    }

    public String getNewEmailName() {
        return newEmailName;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    private List<SavedEmail> getEmailsOfCurrentType() {
        // Returns null for a type never passed to setCurrentType.
        return savedEmailsByType.get(currentType);
    }

    public String getInitNewEmailName() {
        // Example: with 2 saved templates of the current type, the name pattern receives 3.
        return MessageFormat.format(WebUtils.getMessage(DEFAULT_NAME), getEmailsOfCurrentType().size() + 1);
    }
}
