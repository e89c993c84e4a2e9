/*
 * Answers logo requests. doGet picks the logo type and, when a branding id is given, asks
 * getBrandingLogo for that branding's logo, falling back to the logo bundled with the application.
 * getBrandingLogo keeps one map per type in a servlet context attribute, keyed by branding id, and
 * passes it through WebUtils.filterExpiredLogos on each call. It loads missing entries from the
 * database, and SettingsBusinessHandler removes entries from these maps when a branding is saved.
 */
package com.tallara.online.web.servlet;

import com.tallara.online.domain.BrandingConfig;
import com.tallara.online.domain.LogoType;
import com.tallara.online.dto.CachedImageDto;
import com.tallara.online.utils.TransactionCallback;
import com.tallara.online.utils.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves a logo: GET /applicationLogo?type=web|email[&amp;brandingId=...]. The logo of the branding when it has one
 * (cached by branding id in the application for 14 days), else the application's own logo.
 */
public class ApplicationLogoServlet extends HttpServlet {

    public static final String DEFAULT_LOGO = "/resources/images/logo.png";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A missing or unknown type yields null from getEnum and is served as the web logo.
        LogoType type = LogoType.getEnum(req.getParameter("type"));
        if (type == null) {
            type = LogoType.WEB;
        }
        String brandingId = req.getParameter("brandingId");
        byte[] image = StringUtils.isBlank(brandingId) ? null : getBrandingLogo(type, brandingId);
        // Also covers a cached entry that yields no image for this type.
        if (image == null) {
            InputStream stream = getServletContext().getResourceAsStream(DEFAULT_LOGO);
            try {
                image = IOUtils.toByteArray(stream);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }
        // The type is guessed from the image's leading bytes, with PNG used when they are not
        // recognised.
        String contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
        resp.setContentType(contentType == null ? "image/png" : contentType);
        resp.setContentLength(image.length);
        resp.getOutputStream().write(image);
    }

    @SuppressWarnings("unchecked")
    private byte[] getBrandingLogo(final LogoType type, final String brandingId) {
        ServletContext context = getServletContext();
        String attributeName = WebUtils.getLogoAttributeName(type);
        Map<String, CachedImageDto> logos;
        // Reading, filtering and republishing the map is locked on the servlet, so only one
        // request at a time replaces the attribute.
        synchronized (this) {
            logos = new ConcurrentHashMap<String, CachedImageDto>(
                    WebUtils.filterExpiredLogos((Map<String, CachedImageDto>) context.getAttribute(attributeName)));
            context.setAttribute(attributeName, logos);
        }
        CachedImageDto cached = logos.get(brandingId);
        if (cached == null) {
            cached = new TransactionCallback<CachedImageDto>() {
                @Override
                public CachedImageDto doInTransaction(EntityManager em) {
                    BrandingConfig config = BrandingConfig.getBrandingConfig(em, brandingId);
                    if (config == null) {
                        return null;
                    }
                    return new CachedImageDto(type == LogoType.EMAIL ? config.getEmailLogo() : config.getLogo());
                }
            }.execute();
            // An unknown branding id is not cached, so it is looked up again on the next request.
            if (cached == null) {
                return null;
            }
            logos.put(brandingId, cached);
        }
        return cached.getImage();
    }
}
