/*
 * Pairs image bytes with the moment this object was built, and can be serialized.
 */
package com.tallara.online.dto;

import java.io.Serializable;
import java.util.Date;

public class CachedImageDto implements Serializable {
    /**
     * Taken when the object is constructed, not from the image itself.
     */
    private final Date date = new Date();
    private final byte[] image;

    public CachedImageDto(byte[] image) {
        this.image = image;
    }

    public Date getDate() {
        return date;
    }

    public byte[] getImage() {
        return image;
    }

}
