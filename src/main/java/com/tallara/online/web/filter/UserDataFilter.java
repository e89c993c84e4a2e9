/*
 * Ensures each request outside the external API has a per-session UserData object. It is created
 * and stored in the session on first use, then bound to the current thread and refreshed with the
 * client IP and user agent on every request. Paths under /api/v1 skip all of this, so they never
 * create a session here. The chain always continues.
 */
package com.tallara.online.web.filter;

import com.tallara.online.service.UserData;
import com.tallara.online.utils.WebUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserDataFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(
            ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String path = request.getServletPath();
        boolean internal = !path.startsWith("/api/v1");
        if (internal) {
            // getSession() creates a session if none exists, so every internal request ends up
            // with one.
            HttpSession session = request.getSession();
            UserData userData = (UserData) session.getAttribute(WebUtils.USER_DATA_ATTRIBUTE);
            if (userData == null) {
                userData = new UserData();
                session.setAttribute(WebUtils.USER_DATA_ATTRIBUTE, userData);
            }

            // The data is bound to the thread before the chain runs, so code further down the
            // request can read it.
            UserData.saveInThread(userData);
            userData.setIpAddress(WebUtils.getIpAddress(request));
            userData.setUserAgent(request.getHeader("user-agent"));
        }
        
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }

}
