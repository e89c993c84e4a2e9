/*
 * Runs when the web application starts and stops. contextInitialized first loads the properties
 * file into DigiProperties, then looks for an office installation. When one is found and its
 * manager starts, it publishes an OfficeDocumentConverter under WebUtils.JOD_CONVERTER_ATTRIBUTE;
 * without one the application still starts, only without that attribute. contextDestroyed removes
 * the attribute and stops the manager that was started.
 */
package com.tallara.online.web.listener;

import com.tallara.online.utils.DigiProperties;
import com.tallara.online.utils.FileUtils;
import com.tallara.online.utils.WebUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;

/**
 * Starts the application: reads /tallara.properties (each key may be overridden by a System property of the same
 * name) into DigiProperties and starts the office manager that converts office documents to PDF.
 */
public class StartupListener implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(StartupListener.class);

    public static final String PROPERTIES_FILE = "/tallara.properties";

    /**
     * System property naming the office installation, overriding the default of the operating system
     */
    public static final String OFFICE_HOME_PROPERTY = "office.home";

    /**
     * Set only after start() succeeds, so contextDestroyed never stops a manager that did not
     * start.
     */
    private OfficeManager officeManager;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Properties come first, and an IllegalStateException from loadProperties propagates out,
        // so a missing or unreadable file ends initialization before the office manager is
        // touched.
        DigiProperties.initializeProperties(loadProperties());
        String officeHome = System.getProperty(OFFICE_HOME_PROPERTY, getDefaultOfficeHome());
        // A null default (unknown operating system, or no ProgramFiles variable) ends here with a
        // warning, as does a path that is not a directory.
        if (officeHome == null || !new File(officeHome).isDirectory()) {
            logger.warn("No office installation found (" + officeHome + "): office documents cannot be converted to PDF");
            return;
        }
        try {
            DefaultOfficeManagerConfiguration configuration = new DefaultOfficeManagerConfiguration();
            configuration.setOfficeHome(officeHome);
            OfficeManager manager = configuration.buildOfficeManager();
            manager.start();
            officeManager = manager;
            event.getServletContext().setAttribute(WebUtils.JOD_CONVERTER_ATTRIBUTE, new OfficeDocumentConverter(manager));
            logger.info("Office manager started, office home " + officeHome);
        } catch (Exception ex) {
            logger.error("Failed to start the office manager (" + officeHome + "): office documents cannot be converted to PDF", ex);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Removed before stopping, so later lookups find no converter backed by a stopped manager.
        event.getServletContext().removeAttribute(WebUtils.JOD_CONVERTER_ATTRIBUTE);
        if (officeManager != null) {
            try {
                officeManager.stop();
            } catch (Exception ex) {
                logger.warn("Failed to stop the office manager", ex);
            }
            // Cleared even when stop fails, so a second call does not try again.
            officeManager = null;
        }
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        InputStream stream = StartupListener.class.getResourceAsStream(PROPERTIES_FILE);
        if (stream == null) {
            throw new IllegalStateException(PROPERTIES_FILE + " not found on the class path");
        }
        try {
            properties.load(stream);
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to read " + PROPERTIES_FILE, ex);
        } finally {
            IOUtils.closeQuietly(stream);
        }
        // Only keys already in the file can be overridden: with host=a in the file and -Dhost=b
        // the value is b, while a System property absent from the file is not added.
        for (String key : properties.stringPropertyNames()) {
            String value = System.getProperty(key);
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
        return properties;
    }

    private static String getDefaultOfficeHome() {
        switch (FileUtils.getOperatingSystem()) {
            case WINDOWS:
                String programFiles = System.getenv("ProgramFiles");
                // The install folder is appended to the ProgramFiles environment variable; null
                // when the variable is unset.
                return programFiles == null ? null : programFiles + File.separator + "LibreOffice";
            case MAC_OS_X:
                return "/Applications/LibreOffice.app/Contents";
            case LINUX:
                return "/usr/lib/libreoffice";
            default:
                return null;
        }
    }
}
