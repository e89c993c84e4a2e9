/*
 * Marks document page image requests as cacheable for ten seconds through both Cache-Control and
 * Expires, then always continues the chain. For example,
 * /app/api/internal/documents/abc/pageimages/3 matches. Because of \d*, a URI ending in
 * /pageimages/ with no number also matches. The query string is not part of getRequestURI and does
 * not affect the match.
 */
package com.tallara.online.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CachePageImagesFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(
            ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        String requestURI = httpServletRequest.getRequestURI();
        if (requestURI.matches(".*/api/internal/documents/.*/pageimages/\\d*")) {
            httpServletResponse.setHeader("Cache-Control", "max-age=10");
            httpServletResponse.setDateHeader("Expires", System.currentTimeMillis() + 10 * 1000);
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }

}
