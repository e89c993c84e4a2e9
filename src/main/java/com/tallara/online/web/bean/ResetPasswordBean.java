/*
 * Sets a new password from a reset token: resetPassword passes the password and token to
 * UserService and either shows the returned error Message and stays on the page, or redirects to
 * the document list.
 */
package com.tallara.online.web.bean;

import com.tallara.online.service.Message;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.JsfUtils;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "resetPasswordBean")
@ViewScoped
public class ResetPasswordBean {

    /**
     * View scope keeps the token across postbacks of the same page, so it is still set when the
     * form is submitted.
     */
    private String token;
    private String password;

    /**
     * Sets the new password for the token of the link and logs the user in.
     */
    public String resetPassword() {
        Message message = new UserService().resetPassword(password, token);
        if (message != null) {
            JsfUtils.showMessage(message);
            return null;
        }
        return "documentList.xhtml?faces-redirect=true";
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
