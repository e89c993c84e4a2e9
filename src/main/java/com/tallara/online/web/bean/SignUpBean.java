package com.tallara.online.web.bean;

import com.tallara.online.domain.User;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.Message;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.FileUtils;
import com.tallara.online.utils.WebUtils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Signs a new user up; kept in the session as "signUpBean" so that the sign-up page shows the error.
 */
public class SignUpBean {

    private static final Logger log = Logger.getLogger(SignUpBean.class);

    private String email;
    private String password;
    private boolean subscribe;
    private String errorMessage;

    /**
     * Signs the user up, logs the new user in and adds the demo document (the signed one when the demo was signed).
     *
     * @return true on success; otherwise the error message is kept for the page
     */
    public boolean doSignUp(HttpServletRequest request) {
        errorMessage = null;
        ResourceBundle bundle = WebUtils.getResourceBundle(request);
        // The locale string looks like "en_US". The service returns a Message on failure and the
        // new User on success.
        Object result = new UserService().signUp(StringUtils.trim(email), password, subscribe, request.getLocale().toString(), bundle);
        if (result instanceof Message) {
            Message message = (Message) result;
            // The message key's text with its args filled in, kept so the session page can show it
            // through getErrorMessage.
            errorMessage = MessageFormat.format(bundle.getString(message.getTextKey()), message.getArgs());
            log.info(String.format("Sign-up failed for %s: %s", email, errorMessage));
            return false;
        }

        User user = (User) result;
        UserData.logIn(user);

        DocumentService documentService = new DocumentService();
        HttpSession session = request.getSession();
        // Present when the visitor signed the demo before signing up. It is removed afterwards so
        // the demo is added only once.
        String signedDemoFile = (String) session.getAttribute(WebUtils.DEMO_DOCUMENT_ATTRIBUTE);
        if (signedDemoFile != null) {
            documentService.addSignedDemoDocumentToUserAccount(signedDemoFile, FileUtils.getDemoFilename(request),
                    FileUtils.getDemoImageFile(request), user);
            session.removeAttribute(WebUtils.DEMO_DOCUMENT_ATTRIBUTE);
        } else {
            documentService.addDemoDocumentToUserAccount(FileUtils.getDemoFile(request), FileUtils.getDemoFilename(request),
                    FileUtils.getDemoImageFile(request), user);
        }
        // The password is cleared because the bean may stay in the session.
        password = null;
        return true;
    }

    /**
     * Signs up with the values posted by the expired sign-up view.
     *
     * @return the view to go to, or null to show the sign-up page again
     */
    public static String signUpFromExpiredView() {
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        SignUpBean signUpBean = new SignUpBean();
        signUpBean.setEmail(LogInBean.getPostedValue("email"));
        signUpBean.setPassword(LogInBean.getPostedValue("password"));
        // Any non-blank posted value counts as ticked, since a checkbox posts nothing when
        // unticked.
        signUpBean.setSubscribe(StringUtils.isNotBlank(LogInBean.getPostedValue("subscribe")));
        // The bean is stored before trying, so the sign-up page finds it and its error even when
        // null is returned.
        request.getSession().setAttribute("signUpBean", signUpBean);
        // With a blank e-mail there is no attempt and no error message.
        if (StringUtils.isBlank(signUpBean.getEmail())) {
            return null;
        }
        return signUpBean.doSignUp(request) ? "/documentList.xhtml?faces-redirect=true" : null;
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

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
