/*
 * Binds one field of an API request's JSON. It has only a private constructor and getters, so only
 * the JSON binder fills it, and the values are read-only for the code that uses them.
 */
package com.tallara.online.api.v1.json;

import com.tallara.online.domain.DocumentFieldType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Field to be filled by a signer: page (from 0), rectangle [x1, y1, x2, y2] in PDF points
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DocumentFieldJson {
    private int page;
    private Integer[] rectangle;
    private DocumentFieldType type;
    private String content;
    private String label;
    /**
     * The initializer runs when the binder constructs the object, so a field whose JSON leaves out
     * "required" stays required.
     */
    private boolean required = true;

    @SuppressWarnings("unused")
    private DocumentFieldJson() {
        // required
    }

    public int getPage() {
        return page;
    }

    public Integer[] getRectangle() {
        return rectangle;
    }

    public DocumentFieldType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }
}
