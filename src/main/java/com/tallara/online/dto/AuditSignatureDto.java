/*
 * Immutable record of one signature placed on a document page: its type, page number, position,
 * typed text, drawing coordinates and uploaded image. The rectangle arrives as an int array and is
 * kept only in the string form returned by PdfUtils.convertRectangle.
 */
package com.tallara.online.dto;

import com.tallara.online.domain.SignatureType;
import com.tallara.online.utils.PdfUtils;

public class AuditSignatureDto {
    private final SignatureType signatureType;
    private final int page;
    private final String rectangle;
    private final String text;
    private final String drawCoors;
    /**
     * Stored by reference, not copied, so the caller and this object share the same array.
     */
    private final byte[] uploadImage;

    public AuditSignatureDto(SignatureType signatureType, int page, int[] rectangle, String text, String drawCoors,
                             byte[] uploadImage) {
        this.signatureType = signatureType;
        this.page = page;
        this.rectangle = PdfUtils.convertRectangle(rectangle);
        this.text = text;
        this.drawCoors = drawCoors;
        this.uploadImage = uploadImage;
    }

    public int getPage() {
        return page;
    }

    public String getRectangle() {
        return rectangle;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public String getText() {
        return text;
    }

    public String getDrawCoors() {
        return drawCoors;
    }

    public byte[] getUploadImage() {
        return uploadImage;
    }
}
