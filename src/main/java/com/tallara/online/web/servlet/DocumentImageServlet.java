/*
 * Answers a GET with the PNG bytes stored under the request's id parameter in the map from
 * WebUtils.getDocumentImages, or with 404 when the map or the entry is absent.
 */
package com.tallara.online.web.servlet;

import com.tallara.online.utils.WebUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the first-page images of the listed documents, kept in the session by the list beans.
 */
public class DocumentImageServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, byte[]> images = WebUtils.getDocumentImages(req);
        // A missing map and a missing entry both end in the same 404.
        byte[] image = images == null ? null : images.get(req.getParameter("id"));
        if (image == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("image/png");
        // The length comes from the array, so the client gets an exact Content-Length before the
        // single write.
        resp.setContentLength(image.length);
        resp.getOutputStream().write(image);
    }
}
