/*
 * Contract for beans that edit an email subject and message, fill in default values, and name
 * their document and saved-email type.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.SavedEmailType;

public interface EmailBean {

    String getSubject();
    void setSubject(String subject);

    String getMessage();
    void setMessage(String message);

    void setDefaultValues();

    String getDocumentName();
    SavedEmailType getSavedEmailType();
}
