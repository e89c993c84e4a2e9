/*
 * Copies the branding id (the config's external id), sender field, footer text and audit-trail
 * flag out of a BrandingConfig at construction. The result is an immutable Serializable object
 * whose getters never read the entity again.
 */
package com.tallara.online.dto;

import com.tallara.online.domain.BrandingConfig;

import java.io.Serializable;

public class BrandingConfigDto implements Serializable {
    private final String brandingId;
    private final String emailFromField;
    private final String emailFooterText;
    private final boolean addAuditTrail;

    /**
     * config must not be null; each value is read once, here.
     */
    public BrandingConfigDto(BrandingConfig config) {
        this.brandingId = config.getExternalId();
        this.emailFromField = config.getEmailFromField();
        this.emailFooterText = config.getEmailFooterText();
        this.addAuditTrail = config.getAddAuditTrail();
    }

    public String getBrandingId() {
        return brandingId;
    }

    public String getEmailFromField() {
        return emailFromField;
    }

    public String getEmailFooterText() {
        return emailFooterText;
    }

    public boolean isAddAuditTrail() {
        return addAuditTrail;
    }
}
