/*
 * Static holder for the application's configuration Properties, set through initializeProperties
 * and read by typed getters. String getters return the raw value, so a missing key yields null.
 * Int getters parse with Integer.parseInt and throw NumberFormatException on a missing or
 * non-numeric value. Boolean getters use Boolean.parseBoolean, so a missing key reads as false.
 */
package com.tallara.online.utils;

import java.util.Properties;

public final class DigiProperties {

    /**
     * Null until initializeProperties runs, and every getter dereferences it, so any call made
     * before that throws NullPointerException.
     */
    private static Properties properties = null;

    private DigiProperties(){
    }

    public static void initializeProperties(Properties properties) {
        // Keeps the caller's object itself rather than a copy, so later changes to it show through
        // the getters.
        DigiProperties.properties = properties;
    }

    public static String getProjectVersion() {
        return properties.getProperty("project.version");
    }

    public static String getPrimefacesVersion() {
        return properties.getProperty("primefaces.version");
    }

    public static String getEmailServerHost() {
        return properties.getProperty("email.server.host");
    }

    /**
     * Returned as text; EmailUtils parses it only when it is non-null.
     */
    public static String getEmailServerPort() {
        return properties.getProperty("email.server.port");
    }

    public static String getEmailServerUser() {
        return properties.getProperty("email.server.user");
    }

    public static String getEmailServerPassword() {
        return properties.getProperty("email.server.password");
    }

    public static String getEmailGuestUser() {
        return properties.getProperty("email.guest.user");
    }

    public static String getEmailSystemFromName() {
        return properties.getProperty("email.system.from.name");
    }

    public static String getEmailSystemFromAddress() {
        return properties.getProperty("email.system.from.address");
    }

    public static String getEmailSystemContactAddress() {
        return properties.getProperty("email.system.contact.address");
    }

    public static String getTrustedProxies() {
        return properties.getProperty("trusted.proxies");
    }

    public static int getFreeMaxUploadCount() {
        return getIntProperty("free.max.upload.count");
    }

    public static int getTrialPeriodDays() {
        return getIntProperty("trial.period.days");
    }

    public static int getDefaultDrawColorIndex() {
        return getIntProperty("default.draw.color.index");
    }

    public static int getDefaultTextColorIndex() {
        return getIntProperty("default.text.color.index");
    }

    public static boolean isSendSignUpEmail() {
        return getBooleanProperty("send.signup.email");
    }

    public static boolean isShowUpgradeButton() {
        return getBooleanProperty("show.upgrade.button");
    }

    public static boolean isTrialHasProRights() {
        return getBooleanProperty("trial.has.pro.rights");
    }

    private static int getIntProperty(String key) {
        // For free.max.upload.count=5 this returns 5; a value such as 5.0, a surrounding space or
        // an absent key throws NumberFormatException.
        return Integer.parseInt(properties.getProperty(key));
    }
    
    private static boolean getBooleanProperty(String key) {
        // Only the text true, in any letter case, gives true; yes, 1 and an absent key all give
        // false.
        return Boolean.parseBoolean(properties.getProperty(key));
    }
}
