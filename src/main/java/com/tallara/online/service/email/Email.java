/*
 * Base class for all outgoing system emails. It holds the locale bundle and a Velocity engine that
 * loads templates from the classpath. send asks the subclass for an EmailDto through getEmailData
 * and passes it to EmailUtils.sendEmail. Subclasses fill a VelocityContext, render it with
 * fillTemplate, and may override the default footer and logo URL. The sender address, sender name
 * and contact address are read from DigiProperties once, when the class is initialized.
 */
package com.tallara.online.service.email;

import com.tallara.online.dto.EmailDto;
import com.tallara.online.utils.DigiProperties;
import com.tallara.online.utils.EmailUtils;

import java.io.StringWriter;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public abstract class Email {

    public static final String TALLARA_FROM_ADDRESS = DigiProperties.getEmailSystemFromAddress();
    public static final String TALLARA_CONTACT_ADDRESS = DigiProperties.getEmailSystemContactAddress();
    protected static final String TALLARA_NAME = DigiProperties.getEmailSystemFromName();
    /**
     * MessageFormat pattern in which {0} is replaced by the sender address in
     * BrandingEmail.getEmailFromField.
     */
    protected static final String NAME_VIA_TALLARA = "{0} (via " + TALLARA_NAME + ")";
    protected static final String TEXT_PLACEHOLDER = "text";
    protected static final String FOOTER_TEXT_PLACEHOLDER = "footerText";
    protected static final String LOGO_URL_PLACEHOLDER = "logoUrl";

    private final ResourceBundle bundle;
    /**
     * Each Email instance has its own engine, initialized in the constructor so that it is ready
     * before any fillTemplate call.
     */
    private final VelocityEngine velocityEngine;

    protected Email(final ResourceBundle bundle) {
        this.bundle = bundle;
        velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("resource.loader", "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocityEngine.init();
    }

    protected String fillTemplate(final String templateName, final VelocityContext context) {
        // Names resolve under /emails/ on the classpath, so "sendDocumentEmail.html" loads
        // "/emails/sendDocumentEmail.html".
        Template template = velocityEngine.getTemplate("/emails/" + templateName);
        StringWriter writer = new StringWriter();
        template.merge(context, writer);
        return writer.toString();
    }

    protected String getFooterText() {
        return bundle.getString("email.html.footerText");
    }

    protected String getLogoUrl(final String appRootUrl) {
        return appRootUrl + "/applicationLogo?type=email";
    }

    public ResourceBundle getResourceBundle() {
        return this.bundle;
    }

    /**
     * Called on every send, so subclasses render their HTML at send time, not at construction.
     */
    protected abstract EmailDto getEmailData();

    public void send() {
        EmailUtils.sendEmail(getEmailData());
    }

}
