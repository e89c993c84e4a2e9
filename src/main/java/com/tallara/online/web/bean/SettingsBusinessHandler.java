/*
 * Holds the branding settings being edited: init loads or creates the user's BrandingConfig, the
 * upload handlers put logo bytes into it, and save stores it and drops the cached logos so the
 * logo servlet reads the new ones. init must run before any other call, as brandingConfig is null
 * until then.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.BrandingConfig;
import com.tallara.online.domain.LogoType;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.JsfUtils;
import com.tallara.online.utils.WebUtils;

import java.util.Map;

import org.primefaces.event.FileUploadEvent;

/**
 * Handles business settings block: the branding of the user (logos, e-mails, audit trail, signature kinds).
 */
public class SettingsBusinessHandler {
    private BrandingConfig brandingConfig;

    public void init() {
        brandingConfig = new UserService().getOrCreateBrandingConfig(UserData.user());
    }

    public void save() {
        new UserService().saveBrandingConfig(UserData.user(), brandingConfig);
        evictCachedLogos(brandingConfig.getExternalId());
        JsfUtils.showInfo(null, SettingsBean.SETTINGS_UPDATED, SettingsBean.SETTINGS_CHANGED);
    }

    public void handleLogoUpload(FileUploadEvent event) {
        // Only the in-memory config changes; the logo is stored when save runs.
        brandingConfig.setLogo(event.getFile().getContents());
    }

    public void handleEmailLogoUpload(FileUploadEvent event) {
        brandingConfig.setEmailLogo(event.getFile().getContents());
    }

    // /applicationLogo caches the logos by branding id in the application
    private static void evictCachedLogos(String brandingId) {
        for (LogoType type : LogoType.values()) {
            Object logos = WebUtils.getServletContext().getAttribute(WebUtils.getLogoAttributeName(type));
            // No map is there until a logo of that type has been requested, and instanceof also
            // skips a null attribute.
            if (logos instanceof Map) {
                ((Map<?, ?>) logos).remove(brandingId);
            }
        }
    }

    public BrandingConfig getBrandingConfig() {
        return brandingConfig;
    }
}
