package com.tallara.online.utils;

import com.tallara.online.domain.LogoType;
import com.tallara.online.dto.CachedImageDto;
import com.tallara.online.pdf.DigiPdfDecoder;
import com.tallara.online.service.UserData;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Web utilities
 */
public final class WebUtils {

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(WebUtils.class);


    /**
     * Application host names
     */
    public static final String WWW_TALLARA_COM = "www.signing-service.example";
    /**
     * Root URLs built for this host are rewritten to the www host in getApplicationRootUrl.
     */
    public static final String API_TALLARA_COM = "api.signing-service.example";


    /**
     * Session attribute name for user data
     */
    public static final String USER_DATA_ATTRIBUTE = "userData";

    /**
     * Session attribute name for session mutex
     */
    public static final String SESSION_MUTEX_ATTRIBUTE = "com.tallara.online.SessionMutex";

    /**
     * Session attribute name for temp files
     */
    public static final String TEMP_FILE_LIST_ATTRIBUTE = "com.tallara.online.TempFileList";

    /**
     * Session attribute name for pdf decoder list
     */
    public static final String PDF_DECODER_LIST_ATTRIBUTE = "com.tallara.online.PdfDecoderList";

    /**
     * Session attribute name for document images
     */
    public static final String DOCUMENT_IMAGES = "com.tallara.online.DocumentImages";

    /**
     * Session attribute name for logo images
     */
    public static final String LOGOS_ATTRIBUTE = "com.tallara.online.Logos";

    /**
     * Session attribute name for email logo images
     */
    public static final String EMAIL_LOGOS_ATTRIBUTE = "com.tallara.online.EmailLogos";

    /**
     * Attribute name for jod converter
     */
    public static final String JOD_CONVERTER_ATTRIBUTE = "com.tallara.online.JodConverter";


    /**
     * Attribute name for document state
     */
    public static final String DOCUMENT_STATE_ATTRIBUTE = "com.tallara.online.DocumentState";

    /**
     * Attribute name for document key in demo mode
     */
	public static final String DEMO_DOCUMENT_ATTRIBUTE = "demoDocument";
	
    /**
     * Attribute name for signature config in demo mode
     */
	public static final  String DEMO_SIGNATURE_CONFIG_ATTRIBUTE = "demoSignatureConfig";

    /**
     * Attribute name for initials config in demo mode
     */
	public static final String DEMO_INITIALS_CONFIG_ATTRIBUTE = "demoInitialsConfig";

    /**
     * Attribute name for payment error message
     */
	public static final String PAYMENT_ERROR_ATTRIBUTE = "paymentError";

    /**
     * Attribute name for payment Avangate ID
     */
	public static final String PAYMENT_AVANGATE_ID_ATTRIBUTE = "com.tallara.online.PaymentAvangateId";

    /**
     * Attribute name for preview mode
     */
    public static final String PREVIEW_MODE_ATTRIBUTE = "com.tallara.online.PreviewMode";

    /**
     * Mailto string
     */
    public static final String MAIL_TO = "mailto:";

    /**
     * System contact e-mail
     */
	public static final  String CONTACT_EMAIL  = DigiProperties.getEmailSystemContactAddress();

    /**
     * English locale
     */
    private static final Locale englishLocale = Locale.ENGLISH;

    /**
     * HTML Escape characters
     */
    private static final String [] htmlEscapeChars = new String [] {
            "&", "<", ">", "\"", "'", "/"
    };

    /**
     * HTML Escape replacements
     */
    private static final String [] htmlEscapeReplacements = new String [] {
            "&amp;", "&lt;", "&gt;", "&quot;", "&#x27;", "&#x2F;"
    };

    /**
     * Hidden constructor
     */
    private WebUtils() {
    }

    /**
     * Returns session
     *
     * @return http session
     */
    public static HttpSession getSession() {
        // Works only inside a JSF request. A session is created if none exists.
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        return (HttpSession) externalContext.getSession(true);
    }

    /**
     * Returns app servlet context
     *
     * @return servlet context
     */
    public static ServletContext getServletContext() {
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        return (ServletContext) externalContext.getContext();
    }

    /**
     * Session mutex lock
     */
    private static final Object sessionMutexLock = new Object();

    /**
     * Returns session mutex
     *
     * @param session http session
     * @return session mutex
     */
    public static Object getSessionMutex(HttpSession session) {

        // Fast path without locking. Once set, the same mutex is returned for the life of the
        // session.
        Object sessionMutex = session.getAttribute(SESSION_MUTEX_ATTRIBUTE);

        if (sessionMutex == null) {
            // One static lock serves all sessions, but it is taken only while a session still has
            // no mutex.
            synchronized (sessionMutexLock) {
                // Re-read under the lock so that two concurrent first calls cannot store two
                // different mutexes.
                sessionMutex = session.getAttribute(SESSION_MUTEX_ATTRIBUTE);

                if (sessionMutex == null) {
                    sessionMutex = new Object();
                    session.setAttribute(SESSION_MUTEX_ATTRIBUTE, sessionMutex);
                }
            }
        }

        return sessionMutex;
    }

    /**
     * Renew HTTP Session
     *
     * @param httpRequest HTTP request
     */
    public static void renewSession(HttpServletRequest httpRequest) {
        // getSession() creates a session if needed, so invalidate always has a target. The
        // following call then yields a new, empty session.
        httpRequest.getSession().invalidate();

        HttpSession session = httpRequest.getSession();

        //Creating UserData Object
        UserData userData = new UserData();
        UserData.saveInThread(userData);

        //Adding this object to the session
        session.setAttribute(USER_DATA_ATTRIBUTE, userData);
        // Set after storing the object, which is fine because the session holds the same instance.
        userData.setIpAddress(getIpAddress(httpRequest));
        userData.setUserAgent(httpRequest.getHeader("user-agent"));
    }

    /**
     * Returns request parameter
     *
     * @param name parameter name
     * @return parameter value
     */
    public static String getRequestParameter(String name) {
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        return request.getParameter(name);
    }

    /**
     * Returns client IP address: the forwarded one only behind a trusted proxy
     *
     * @return request ip address
     */
    public static String getIpAddress(HttpServletRequest request) {
        String ipAddress = request.getHeader("X-FORWARDED-FOR");
        // The forwarded header is honoured only when the direct peer is listed in the trusted
        // proxies (split on commas and spaces). Otherwise the peer address is used.
        if (ipAddress == null || !ArrayUtils.contains(StringUtils.split(DigiProperties.getTrustedProxies(), ", "), request.getRemoteAddr())) {
            ipAddress = request.getRemoteAddr();
        } else {
            // the trusted proxy appends the address that called it
            ipAddress = ipAddress.substring(ipAddress.lastIndexOf(',') + 1).trim();
        }

        return ipAddress;
    }

    /**
     * Returns resource bundle
     *
     * @return resource bundle
     */
    public static ResourceBundle getResourceBundle() {

        // Locale comes from the JSF request. Lookup falls back through ResourceBundle's usual
        // locale chain.
        return ResourceBundle.getBundle("com.tallara.online.messages",
                FacesContext.getCurrentInstance().getExternalContext().getRequestLocale());
    }

    /**
     * Returns resource bundle
     *
     * @return resource bundle
     */
    public static ResourceBundle getResourceBundle(HttpServletRequest request) {

        return ResourceBundle.getBundle("com.tallara.online.messages",
                request.getLocale());
    }

    /**
     * Returns default resource bundle
     *
     * @return resource bundle
     */
    public static ResourceBundle getDefaultResourceBundle() {

        // Fixed English regardless of the request, for text not tied to a browser locale.
        return ResourceBundle.getBundle("com.tallara.online.messages", englishLocale);
    }


    /**
     * Returns value for key
     *
     * @param key resource bundle key
     * @return resource bundle value
     */
    public static String getMessage(String key) {
        // Throws MissingResourceException when the key is absent.
        return getResourceBundle().getString(key);
    }


    /**
     * Escapes HTML special characters in given string.
     *
     * @param htmlCode HTML formatted string
     * @return escaped string
     */
    public static String escapeHtml(String htmlCode) {

        // Null, empty and whitespace-only input is returned unchanged.
        if (StringUtils.isBlank(htmlCode)) {
            return htmlCode;
        }

        // replaceEach works in one pass, so "&" added by a replacement is not escaped again: "<b>"
        // becomes "&lt;b&gt;", not "&amp;lt;b&amp;gt;".
        return org.apache.commons.lang3.StringUtils.replaceEach(htmlCode, htmlEscapeChars, htmlEscapeReplacements);
    }

    /**
     * Saves document images
     *
     * @param images document images
     */
    public static void saveDocumentImages(Map<String, byte[]> images) {

        // Stores the map itself, and addDocumentImage later mutates this same map.
        getSession().setAttribute(DOCUMENT_IMAGES, images);
    }

    /**
     * Adds document image
     *
     * @param imageName image name
     * @param image image in bytes
     */
    @SuppressWarnings("unchecked")
    public static void addDocumentImage(String imageName, byte[] image) {

        HttpSession session = getSession();
        // Requires saveDocumentImages to have run in this session first; otherwise images is null
        // and put throws NullPointerException.
        Map<String, byte[]> images = (Map<String, byte[]>) session.getAttribute(DOCUMENT_IMAGES);
        images.put(imageName, image);
    }


    /**
     * Returns document images
     *
     * @param request current request
     *
     * @return document images
     */
    @SuppressWarnings("unchecked")
    public static Map<String, byte[]> getDocumentImages(HttpServletRequest request) {

        HttpSession session = request.getSession();
        // Returns null if no images were saved. getSession() creates a session when none exists.
        return (Map<String, byte[]>) session.getAttribute(WebUtils.DOCUMENT_IMAGES);
    }


    /**
     * Returns logo attribute name
     *
     * @param type logo type
     * @return corresponding attribute name
     */
    public static String getLogoAttributeName(LogoType type) {
        // A null type throws NullPointerException, and an unlisted type yields null.
        switch (type) {
            case WEB:
                return LOGOS_ATTRIBUTE;
            case EMAIL:
                return EMAIL_LOGOS_ATTRIBUTE;
            default:
                return null;
        }
    }

    /**
     * Removes logos older than 14 days
     *
     * @param logos logos map
     *
     * @return filtered logos map
     */
    public static Map<String, CachedImageDto> filterExpiredLogos(Map<String, CachedImageDto> logos) {
        // Always returns a new map and leaves the input unchanged, including when the input is
        // null.
        Map<String, CachedImageDto> filtered = new HashMap<String, CachedImageDto>();

        if (logos == null) {
            return filtered;
        }

        Calendar expiredCalendar = Calendar.getInstance();
        // Cutoff is now minus 14 days. An entry dated exactly at the cutoff or earlier is dropped,
        // and each entry needs a non-null date.
        expiredCalendar.add(Calendar.DAY_OF_MONTH, -14);
        Date expiredDate = expiredCalendar.getTime();

    	for (String key : logos.keySet()) {
            CachedImageDto dto = logos.get(key);
            if (expiredDate.before(dto.getDate())) {
                filtered.put(key, dto);
            }
        }

        return filtered;
    }

    /**
     * Clean ups session
     * @param session current user session
     */
    @SuppressWarnings("unchecked")
    public static void cleanUpSession(HttpSession session) {

        List<DigiPdfDecoder> decoders = (List<DigiPdfDecoder>)session.getAttribute(PDF_DECODER_LIST_ATTRIBUTE);
        if (decoders != null) {
            // A decoder that fails to dispose is logged and the rest are still processed. The list
            // stays in the session.
            for (DigiPdfDecoder decoder : decoders) {
                try {
                    decoder.dispose();
                } catch (Exception ex) {
                    logger.warn("Failed to displose pdf decoder " + decoder.getFileName(), ex);
                }
            }
        }

        // Runs even when some decoders failed to dispose.
        deleteTempFiles(session);
    }

    /**
     * Schedules given file for deletion at session end
     * @param file file to be deleted at session end
     * @param session current user session
     */
    @SuppressWarnings("unchecked")
    public static void scheduleForDeletion(File file, HttpSession session) {
        List<File> fileList = (List<File>)session.getAttribute(TEMP_FILE_LIST_ATTRIBUTE);
        if (fileList == null) {
            fileList = new ArrayList<File>();
            // Stored on first use, so later calls append to the same list.
            session.setAttribute(TEMP_FILE_LIST_ATTRIBUTE, fileList);
        }
        fileList.add(file);
        logger.debug("Added temp file to session for future deletion " + file.getAbsolutePath());
    }

    /**
     * Schedules given pdf decoder for disposing at session end
     * @param decoder pdf decoder to be disposed at session end
     * @param session current user session
     */
    @SuppressWarnings("unchecked")
    public static void scheduleForDisposing(DigiPdfDecoder decoder, HttpSession session) {
        List<DigiPdfDecoder> decoders = (List<DigiPdfDecoder>)session.getAttribute(PDF_DECODER_LIST_ATTRIBUTE);
        if (decoders == null) {
            decoders = new ArrayList<DigiPdfDecoder>();
            // Stored on first use, so cleanUpSession sees every decoder added later.
            session.setAttribute(PDF_DECODER_LIST_ATTRIBUTE, decoders);
        }
        decoders.add(decoder);
    }

    /**
     * Deletes temp files scheduled in the session
     *
     * @param session user session
     */
    @SuppressWarnings("unchecked")
    private static void deleteTempFiles(HttpSession session) {

        List<File> fileList = (List<File>)session.getAttribute(TEMP_FILE_LIST_ATTRIBUTE);
        if (fileList != null) {
            for (File file : fileList) {
                try {
                    // Files that are already gone are skipped. Entries stay in the list after
                    // deletion.
                    if (file.exists()) {
                        file.delete();
                        logger.debug("Deleted temp file " + file.getAbsolutePath());
                    }
                } catch (Exception ex) {
                    logger.warn("Failed to delete temp file " + file.getAbsolutePath(), ex);
                }
            }
        }
    }

    /**
     * Returns application root URL
     *
     * @return application root URL
     */
    public static String getApplicationRootUrl() {
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        return getApplicationRootUrl((HttpServletRequest)externalContext.getRequest());
    }

    /**
     * Returns application root URL
     *
     * @return application root URL
     */
    public static String getApplicationRootUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();

        // Links built on the API host point users to the www host instead.
        if (WebUtils.API_TALLARA_COM.equals(serverName)) {
        	serverName = WebUtils.WWW_TALLARA_COM;
        }

        // default ports are omitted from the URL
        boolean defaultPort =
                ("http".equalsIgnoreCase(scheme) && 80 == serverPort) ||
                ("https".equalsIgnoreCase(scheme) && 443 == serverPort);
        return defaultPort ? (scheme + "://" + serverName + contextPath) : (scheme + "://" + serverName + ":" + serverPort + contextPath);

    }

    /**
     * Build document invitation URL to sign.
     *
     * @param baseUrl application base url
     * @param documentId signing document id
     * @param invitationId invitation of document
     * @return the full URL to take the user to sign a document
     */
    public static String buildInvitationUrl(String baseUrl, String documentId, String invitationId) {
        // Arguments are inserted as-is, not URL-encoded, e.g.
        // "base/showDocument?documentId=42&invitationId=7".
        return MessageFormat.format("{0}/showDocument?documentId={1}&invitationId={2}", baseUrl, documentId, invitationId);
    }

    /**
     * Build URL to return to the application after sign is completed.
     *
     * @param documentId external document id
     * @param type sign redirect type
     *
     * @return the full URL to take the user to sign a document
     */
    public static String buildSignDocumentUrl(String documentId, RedirectSignType type){
        return buildSignDocumentUrl(documentId, type.getView());
    }

    /**
     * Build URL to return to the application after sign is completed.
     *
     * @param documentId external document id
     * @param view page to redirect to
     *
     * @return the full URL to take the user to sign a document
     */
    public static String buildSignDocumentUrl(String documentId, String view){
        // Relative URL with the view inserted unencoded, e.g.
        // "sign/sign.html#/document/42?redirectTo=documentList.xhtml".
        return MessageFormat.format("sign/sign.html#/document/{0}?redirectTo={1}", documentId, view);
    }

    /**
     * Converts locale to web client form, e.g. en-US
     *
     * @param locale locale
     * @return converted locale or empty string
     */
    public static String convertToWebClientLocale(Locale locale){
        if (locale == null){
            return "";
        }
        // Every underscore is replaced, e.g. Locale.US "en_US" gives "en-US".
        return locale.toString().replace("_", "-");
    }

    /**
     * Builds mailto link to the system contact with given subject
     *
     * @param subject mail subject
     * @return mailto string
     * */
    public static String getMailToContact(String subject) {

        try {
            // Only spaces are encoded as %20. A subject with other characters not allowed in a URI
            // throws URISyntaxException, giving "". A null subject throws NullPointerException.
            URI mailToUri = new URI(MAIL_TO + CONTACT_EMAIL + "?subject=" + subject.replace(" ","%20"));
            return mailToUri.toString();
        } catch (URISyntaxException ex) {
            logger.error(ex);
            return "";
        }
    }
}
