package com.tallara.online.web.bean;

import com.tallara.online.service.Message;
import com.tallara.online.utils.JsfUtils;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.event.ActionEvent;

/**
 * Handles account settings block.
 */
@ManagedBean(name = "settingsBean")
@ViewScoped
public class SettingsBean {
    /**
     * Public so other settings handlers can use it as the header key of their info messages.
     */
    public static final String SETTINGS_UPDATED = "settings.updated";

    public static final String SETTINGS_CHANGED = "settings.allChanged";

    private static final String SETTINGS_FORM = "settingsForm";

    private static final String CONFIRMATION_FORM = "settingsConfirmationForm";

    private static final int PROFILE_TAB = 0;

    private int activeTab;

    /**
     * Both flags tell the page which form holds the error from the last save.
     */
    private boolean isSettingsInputValid = true;

    private boolean isConfirmationValid = true;

    private SettingsProfileHandler settingsProfileHandler;

    private SettingsBusinessHandler settingsBusinessHandler;

    private SettingsApiHandler settingsApiHandler;

    /**
     * Default constructor
     */
    public SettingsBean() {
        this.settingsProfileHandler = new SettingsProfileHandler();
        this.settingsBusinessHandler = new SettingsBusinessHandler();
        this.settingsApiHandler = new SettingsApiHandler();
    }

    /**
     * Initializes the settings based on current user.
     *
     * @param event action event that opens the dialog
     */
    public void openDialog(ActionEvent event) {
        // Each opening starts on the profile tab and reloads all three blocks from the current
        // user.
        activeTab = PROFILE_TAB;
        settingsProfileHandler.init();
        settingsBusinessHandler.init();
        settingsApiHandler.init();
    }

    /**
     * Save settings based on latest data or related confirmation.
     */
    public void saveAfterConfirmation() {
        // Reset first so an error from an earlier attempt does not linger after a successful save.
        isSettingsInputValid = true;
        isConfirmationValid = true;
        Message message = settingsProfileHandler.save();
        if (message != null) {
            // The prefix of the message field's client id picks the flag. A field in neither form
            // sets neither flag, but the message is still shown.
            if (message.getField().startsWith(CONFIRMATION_FORM)) {
                isConfirmationValid = false;
            } else if (message.getField().startsWith(SETTINGS_FORM)) {
                isSettingsInputValid = false;
            }
            JsfUtils.showMessage(message);
        }
    }

    /**
     * @param activeTab the activeTab to set
     */
    public void setActiveTab(int activeTab) {
        this.activeTab = activeTab;
    }

    /**
     * @return the activeTab
     */
    public int getActiveTab() {
        return activeTab;
    }

    /**
     * @return the settingsProfileHandler
     */
    public SettingsProfileHandler getSettingsProfileHandler() {
        return settingsProfileHandler;
    }

    /**
     * @param settingsProfileHandler the settingsProfileHandler to set
     */
    public void setSettingsProfileHandler(SettingsProfileHandler settingsProfileHandler) {
        this.settingsProfileHandler = settingsProfileHandler;
    }

    /**
     * @return the settingsBusinessHandler
     */
    public SettingsBusinessHandler getSettingsBusinessHandler() {
        return settingsBusinessHandler;
    }

    /**
     * @param settingsBusinessHandler the settingsBusinessHandler to set
     */
    public void setSettingsBusinessHandler(SettingsBusinessHandler settingsBusinessHandler) {
        this.settingsBusinessHandler = settingsBusinessHandler;
    }

    /**
     * @return the settingsApiHandler
     */
    public SettingsApiHandler getSettingsApiHandler() {
        return settingsApiHandler;
    }
    
    /**
     * @param settingsApiHandler the settingsApiHandler to set
     */
    public void setSettingsApiHandler(SettingsApiHandler settingsApiHandler) {
        this.settingsApiHandler = settingsApiHandler;
    }
    
    /**
     * @return the isSettingsInputValid
     */
    public boolean isSettingsInputValid() {
        return isSettingsInputValid;
    }

    /**
     * @return the isConfirmationValid
     */
    public boolean isConfirmationValid() {
        return isConfirmationValid;
    }

    /**
     * @param isSettingsInputValid the isSettingsInputValid to set
     */
    public void setSettingsInputValid(boolean isSettingsInputValid) {
        this.isSettingsInputValid = isSettingsInputValid;
    }

    /**
     * @param isConfirmationValid the isConfirmationValid to set
     */
    public void setConfirmationValid(boolean isConfirmationValid) {
        this.isConfirmationValid = isConfirmationValid;
    }

    /**
     * @return the requiredConfirmation
     */
    public boolean isRequiredConfirmation() {
        // Confirmation is needed only when the email or the password is about to change.
        return settingsProfileHandler.isEmailWillBeChanged() 
                || settingsProfileHandler.isPasswordWillBeChanged();
    }
    
}
