/*
 * Ends a signing visit by logging the session user out. The browser then goes to the success page
 * when result=success, and to the failure page for any other or missing value.
 */
package com.tallara.online.web.servlet;

import com.tallara.online.service.UserData;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SigningCompletedServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(SigningCompletedServlet.class);

    public static final String SIGNING_SUCCESS = "signingSuccess.xhtml";
    public static final String SIGNING_FAILURE = "signingFailure.xhtml";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Logout happens outside the try block and before the result is read, so it runs even if
        // the redirect later fails.
        UserData.logOut();

        try {
            final String result = req.getParameter("result");

            // The constant is the receiver of equals, so a missing result parameter gives the
            // failure page without a NullPointerException.
            String redirectUrl = "success".equals(result) ? SIGNING_SUCCESS : SIGNING_FAILURE;
            resp.sendRedirect(redirectUrl);
        } catch (Exception ex) {
            logger.error("Failed to redirect to the signing completed page", ex);
            throw new ServletException(ex);
        }
    }
}
