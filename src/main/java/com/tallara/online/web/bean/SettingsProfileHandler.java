/*
 * Edits the user's e-mail and password on the settings page. init fills the e-mail from the
 * logged-in user and clears both password fields. save picks one UserService call from what
 * changed, and each call is given the current password. On success it shows the settings-updated
 * message and runs init again, which clears the passwords.
 */
package com.tallara.online.web.bean;

import com.tallara.online.service.Message;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.JsfUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles profile settings block: the e-mail and the password, changed with the current password.
 */
public class SettingsProfileHandler {
    private String email;
    private String currentPassword;
    private String newPassword;

    public void init() {
        email = UserData.user().getEmail();
        currentPassword = null;
        newPassword = null;
    }

    /**
     * Saves the changed e-mail and/or password.
     *
     * @return the error message, or null when saved (or nothing changed)
     */
    public Message save() {
        Message message;
        if (isPasswordWillBeChanged()) {
            // The combined call always gets an e-mail, the logged-in user's when it is unchanged.
            String newEmail = isEmailWillBeChanged() ? email : UserData.user().getEmail();
            message = new UserService().changeEmailAndPassword(newPassword, newEmail, currentPassword);
        } else if (isEmailWillBeChanged()) {
            message = new UserService().changeEmail(email, currentPassword);
        } else {
            return null;
        }
        if (message == null) {
            JsfUtils.showInfo(null, SettingsBean.SETTINGS_UPDATED, SettingsBean.SETTINGS_CHANGED);
            init();
        }
        return message;
    }

    public boolean isEmailWillBeChanged() {
        return StringUtils.isNotBlank(email) && !email.trim().equalsIgnoreCase(UserData.user().getEmail());
    }

    public boolean isPasswordWillBeChanged() {
        // Unlike the e-mail, a password of spaces only counts as a change.
        return StringUtils.isNotEmpty(newPassword);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
