/*
 * Carries the text of an API answer message, read and written through its fields by JAXB; an error
 * can nest further MessageJson entries as its details, which stay null until setErrors is called.
 */
package com.tallara.online.api.v1.json;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Message of an API answer, e.g. an error with its details
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageJson {
    private String message;
    private List<MessageJson> errors;

    /**
     * Leaves both fields null; JAXB fills them straight from the fields when reading JSON.
     */
    @SuppressWarnings("unused")
    private MessageJson() {
        // required
    }

    public MessageJson(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public List<MessageJson> getErrors() {
        return errors;
    }

    public void setErrors(List<MessageJson> errors) {
        this.errors = errors;
    }
}
