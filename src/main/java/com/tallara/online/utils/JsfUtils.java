/*
 * Shows localized messages in the current JSF request. A Message holding resource keys, arguments,
 * severity and an optional field is turned into a FacesMessage and added to the FacesContext. The
 * show methods build Message objects through Message.info or Message.error and route them through
 * showMessage, so they need an active FacesContext. It also redirects the current response to a
 * URL.
 */
package com.tallara.online.utils;

import com.tallara.online.service.Message;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

public class JsfUtils {

    public static FacesMessage showInfo(String summaryKey, String textKey, Object... args) {
        return showMessage(Message.info(summaryKey, textKey, args));
    }

    public static FacesMessage showInfo(String field, String summaryKey, String textKey, Object... args) {
        return showMessage(Message.info(field, summaryKey, textKey, args));
    }

    public static FacesMessage showError(String summaryKey, String textKey, Object... args) {
        return showMessage(Message.error(summaryKey, textKey, args));
    }

    public static FacesMessage showError(String field, String summaryKey, String textKey, Object... args) {
        return showMessage(Message.error(field, summaryKey, textKey, args));
    }

    public static FacesMessage showMessage(Message message) {
        FacesMessage facesMessage = toFacesMessage(message);
        // The field is the client id the message attaches to; a null field makes it a global
        // message.
        FacesContext.getCurrentInstance().addMessage(message.getField(), facesMessage);
        return facesMessage;
    }

    /**
     * Summary and text are both looked up in the bundle, and a missing key throws
     * MissingResourceException. Only the text is formatted with the arguments: Uploaded {0} files
     * with argument 3 becomes Uploaded 3 files, while the summary is used as is. Severities other
     * than ERROR and INFO give null.
     */
    public static FacesMessage toFacesMessage(Message message) {
        ResourceBundle rb = WebUtils.getResourceBundle();
        String text = rb.getString(message.getTextKey());
        String summary = rb.getString(message.getSummaryKey());
        if (message.getArgs() != null) {
            text = MessageFormat.format(text, message.getArgs());
        }
        switch (message.getSeverity()) {
            case ERROR:
                return new FacesMessage(FacesMessage.SEVERITY_ERROR, summary, text);
            case INFO:
                return new FacesMessage(FacesMessage.SEVERITY_INFO, summary, text);
            default:
                return null;
        }
    }

    public static void redirectToUrl(String url) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        ExternalContext externalContext = facesContext.getExternalContext();
        try {
            externalContext.redirect(url);
        } catch (IOException ex) {
            // The IOException from the redirect is wrapped in a RuntimeException that names the
            // URL.
            throw new RuntimeException("Failed to redirect to URL " + url, ex);
        }
    }
}
