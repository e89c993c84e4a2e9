/*
 * Builds the shared Velocity context for emails that can carry branding, and lets a
 * BrandingConfigDto override the sender display name, the footer text and the logo URL. Subclasses
 * supply an HTML-ready body through getMessage and a base URL through getAppRootUrl. getContext
 * combines these with the footer and logo under the three placeholders that Email defines. A null
 * config, or blank values in it, fall back to the defaults from Email.
 */
package com.tallara.online.service.email;

import com.tallara.online.dto.BrandingConfigDto;
import com.tallara.online.utils.WebUtils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;

public abstract class BrandingEmail extends Email {

    /**
     * May be null; every method that reads it checks for null first.
     */
    private final BrandingConfigDto brandingConfig;

    protected BrandingEmail(ResourceBundle bundle, BrandingConfigDto brandingConfig) {
        super(bundle);
        this.brandingConfig = brandingConfig;
    }

    protected VelocityContext getContext() {
        VelocityContext context = new VelocityContext();
        context.put(TEXT_PLACEHOLDER, getMessage());
        context.put(FOOTER_TEXT_PLACEHOLDER, getFooterText());
        String appRootUrl = getAppRootUrl();
        context.put(LOGO_URL_PLACEHOLDER, getLogoUrl(appRootUrl));
        return context;
    }

    protected abstract String getMessage();

    protected abstract String getAppRootUrl();

    protected String getEmailFromField(String emailAddress) {
        if (brandingConfig == null || StringUtils.isBlank(brandingConfig.getEmailFromField())) {
            return MessageFormat.format(NAME_VIA_TALLARA, emailAddress);
        } else {
            return brandingConfig.getEmailFromField();
        }
    }

    @Override
    protected String getFooterText() {
        if (brandingConfig != null && StringUtils.isNotBlank(brandingConfig.getEmailFooterText())) {
            return WebUtils.escapeHtml(brandingConfig.getEmailFooterText());
        } else {
            return super.getFooterText();
        }
    }

    @Override
    protected String getLogoUrl(String appRootUrl) {
        String logoUrl = super.getLogoUrl(appRootUrl);
        if (brandingConfig != null && StringUtils.isNotBlank(brandingConfig.getBrandingId())) {
            // Joined with "&" because the base URL already has a query string, giving appRootUrl +
            // "/applicationLogo?type=email&brandingId=" + id.
            logoUrl = logoUrl + "&brandingId=" + brandingConfig.getBrandingId();
        }
        return logoUrl;
    }

}
