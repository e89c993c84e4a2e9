/*
 * Backs the log-in page. logIn checks the form's email and password through UserService and
 * records the user in UserData; on failure it adds an error message on logInForm and stays on the
 * page. logOut ends the service-side log-in, clears UserData and invalidates the session.
 * logInFromExpiredView and getPostedValue read the raw request parameters for a post whose view is
 * gone, and SignUpBean reuses getPostedValue the same way.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.User;
import com.tallara.online.service.Message;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.JsfUtils;
import com.tallara.online.utils.WebUtils;

import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;
import javax.faces.context.FacesContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ManagedBean(name = "logInBean")
@RequestScoped
public class LogInBean {

    private static final Logger log = Logger.getLogger(LogInBean.class);

    private static final String LOG_IN_FORM = "logInForm";
    private static final String LOG_IN_FAILED_SUMMARY_KEY = "logIn.failed";
    private static final String INVALID_CREDENTIALS_TEXT_KEY = "logIn.invalidCredentials";
    private static final String RESET_REQUESTED_SUMMARY_KEY = "logIn.resetPasswordRequested";
    private static final String RESET_EMAIL_SENT_TEXT_KEY = "logIn.resetPasswordEmailSent";
    private static final String DOCUMENT_LIST = "documentList.xhtml?faces-redirect=true";

    private String email;
    private String password;

    public String logIn() {
        // A null outcome keeps the current view, so the error message added by the static logIn is
        // shown on the log-in page.
        return logIn(email, password) ? DOCUMENT_LIST : null;
    }

    public String logOut() {
        User user = UserData.user();
        // The service log-out needs a user, so it is skipped when no one is logged in; UserData
        // and the session are cleared in every case.
        if (user != null) {
            new UserService().logOut(user);
        }
        UserData.logOut();
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
        return "index.xhtml?faces-redirect=true";
    }

    public void requestPasswordReset() {
        Message message = new UserService().requestPasswordReset(email, WebUtils.getApplicationRootUrl(),
                WebUtils.getResourceBundle());
        // A non-null Message from the service is an error and is shown as is; null means the reset
        // was requested, reported with the entered email as its argument.
        if (message != null) {
            JsfUtils.showMessage(message);
        } else {
            JsfUtils.showInfo(LOG_IN_FORM, RESET_REQUESTED_SUMMARY_KEY, RESET_EMAIL_SENT_TEXT_KEY, email);
        }
    }

    /**
     * Logs in with the values posted by the expired log-in view.
     *
     * @return the view to go to, or null to show the log-in page again
     */
    public static String logInFromExpiredView() {
        String email = getPostedValue("email");
        String password = getPostedValue("password");
        if (StringUtils.isBlank(email) || StringUtils.isBlank(password)) {
            return null;
        }
        // Unlike logIn(), this outcome carries a leading "/", an absolute view path.
        return logIn(email, password) ? "/" + DOCUMENT_LIST : null;
    }

    private static boolean logIn(String email, String password) {
        // Only the email is trimmed; the password goes to the service exactly as typed.
        User user = new UserService().logIn(StringUtils.trim(email), password);
        if (user == null) {
            log.info("Failed log-in for " + email);
            JsfUtils.showError(LOG_IN_FORM, LOG_IN_FAILED_SUMMARY_KEY, INVALID_CREDENTIALS_TEXT_KEY);
            return false;
        }
        UserData.logIn(user);
        return true;
    }

    /**
     * Returns the posted request parameter with the given name, alone or as the last part of a client id.
     */
    static String getPostedValue(String name) {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Matches a bare name or a client id ending in ":" plus the name, so "logInForm:email"
            // matches "email" but "logInForm:newemail" does not; with several matches the first in
            // the map's iteration order wins, and null means none matched.
            if (param.getKey().equals(name) || param.getKey().endsWith(":" + name)) {
                return param.getValue();
            }
        }
        return null;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
