/*
 * Guards pages by session login state. A logged-in user passes everywhere except the login page,
 * which sends them to the document list. A user who is not logged in may reach only a fixed set of
 * public servlet paths, the demo API paths and resources. Every other request is redirected to the
 * login page.
 */
package com.tallara.online.web.filter;

import com.tallara.online.service.UserData;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LogInFilter implements Filter {

    private static final Logger log = Logger.getLogger(LogInFilter.class);

    /**
     * These public constants are also part of the public-path list below.
     */
    public static final String SIGNING_SUCCESS_URL = "/signingSuccess.xhtml";

    public static final String SIGNING_FAILURE_URL = "/signingFailure.xhtml";

    public static final String TEST_API_CALLBACK_URL = "/testApiCallback";

    public static final String API_EXTERNAL_URL = "/api/v1";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        if (UserData.isLoggedIn()) {
            if (!request.getServletPath().equals("/index.xhtml")) {
                filterChain.doFilter(request, response);
            } else {
                redirect("/documentList.xhtml", request, response);
            }
        } else {
            boolean redirect;
            String path = request.getServletPath();
            // Exact matches cover single pages and endpoints, while startsWith covers whole path
            // trees such as /sign/, JSF resources and the external API.
            if (path.equals("/index.xhtml") || path.equals("/signUp.xhtml") || path.equals("/signUp") ||
                    path.equals("/resetPassword.xhtml") || path.equals("/invitationDeleted.xhtml") || path.equals("/showDocument") ||
                    path.equals("/showTemplate") || path.equals("/paymentAvangate") ||
                    path.equals("/licenseNotificationAvangate") || path.equals("/getStatus") ||
                    path.equals("/getLocale") || path.startsWith("/applicationLogo") ||
                    path.startsWith("/contactForm") || path.equals(SIGNING_SUCCESS_URL) ||
                    path.equals(SIGNING_FAILURE_URL) || path.startsWith("/sign/") ||
                    path.startsWith("/javax.faces.resource") || path.startsWith(TEST_API_CALLBACK_URL) ||
                    path.startsWith(API_EXTERNAL_URL)) {
                redirect = false;
            } else {
                // This second check uses the request URI minus the context path, because the
                // servlet path leaves out any path info. For example, context /app with URI
                // /app/resources/x.css gives /resources/x.css, which passes.
                String contextPath = request.getContextPath();
                String uri = request.getRequestURI();
                String pathInContext = contextPath.length() > 0 ? uri.substring(contextPath.length()) : uri;
                redirect = !pathInContext.startsWith("/api/internal/documents/demo") &&
                        !pathInContext.startsWith("/api/internal/users/demo") &&
                        !pathInContext.startsWith("/resources");
            }
            if (redirect) {
                log.debug("User not logged in");
                redirect("/index.xhtml", request, response);
            } else {
                filterChain.doFilter(request, response);
            }
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * JSF ajax requests carry the header faces-request set to partial/ajax and cannot follow a
     * plain HTTP redirect. They get a partial-response XML document whose redirect element the JSF
     * client script follows. Other requests get a normal sendRedirect. The view id is prefixed
     * with the context path in both cases.
     */
    private void redirect(String viewId, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String url = request.getContextPath() + viewId;
        boolean ajax = "partial/ajax".equals(request.getHeader("faces-request"));
        if (ajax) {
            log.debug("Redirecting ajax request to " + url);
            String redirectResponse =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                            "<partial-response><redirect url=\"" + url + "\"></redirect></partial-response>";
            response.setContentType("text/xml");
            response.getWriter().write(redirectResponse);
        } else {
            log.debug("Redirecting request to " + url);
            response.sendRedirect(url);
        }
    }

}
