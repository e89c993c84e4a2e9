/*
 * Backs the API block of the settings dialog: init loads or creates the current user's API config
 * and copies its key, callback URL and mode into fields. save persists only a changed callback URL
 * and shows a confirmation. SettingsBean creates this handler and calls init when the dialog
 * opens.
 */
package com.tallara.online.web.bean;

import com.tallara.online.domain.ApiConfig;
import com.tallara.online.domain.ApiMode;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.JsfUtils;
import com.tallara.online.utils.WebUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles API settings block.
 */

public class SettingsApiHandler {
    private ApiConfig apiConfig;

    private String apiKey;
    private String callbackUrl;
    private ApiMode apiMode;

    public void init() {
        // init must run before save, which compares against this loaded config.
        apiConfig = new UserService().getOrCreateApiConfig(UserData.user());
        apiKey = apiConfig.getKey();
        callbackUrl = apiConfig.getCallbackUrl();
        apiMode = apiConfig.getMode();
    }

    public void save() {
        // Both the input and the stored URL being blank counts as no change.
        boolean callbackUrlEmpty = StringUtils.isBlank(callbackUrl) &&
                StringUtils.isBlank(apiConfig.getCallbackUrl());
        // Input is trimmed before comparing, so " x " against a stored "x" counts as unchanged.
        boolean callbackUrlChanged = !callbackUrlEmpty && !callbackUrl.trim().equals(apiConfig.getCallbackUrl());
        if (callbackUrlChanged) {
            // The untrimmed input is what gets passed to the service.
            new UserService().changeCallbackUrl(UserData.user(), callbackUrl);
            JsfUtils.showInfo(null, SettingsBean.SETTINGS_UPDATED,
                              "settings.api.callbackUrlChanged");
        }
    }

    public String getMailTo() {
        // Builds a contact mail link with a fixed request text.
        return WebUtils.getMailToContact("Please switch me to PROD");
    }
    
    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public ApiMode getApiMode() {
        return apiMode;
    }
}
