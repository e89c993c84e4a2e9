/*
 * Takes contact form posts: it checks the email and message, hands them to EmailService as
 * feedback, and redirects back to the page that posted or, without a Referer, answers with plain
 * "OK".
 */
package com.tallara.online.web.servlet;

import com.tallara.online.service.email.EmailService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The contact form: POST name, email and message are sent as feedback to the system contact address.
 */
public class ContactFormServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ContactFormServlet.class);

    /**
     * One EmailService serves every request to this servlet instance.
     */
    private final EmailService emailService = new EmailService();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Must come before the first getParameter, or the parameters are decoded with the
        // container's default encoding.
        req.setCharacterEncoding("UTF-8");
        String name = req.getParameter("name");
        String email = req.getParameter("email");
        String message = req.getParameter("message");
        if (StringUtils.isBlank(email) || StringUtils.isBlank(message)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "email and message are required");
            return;
        }
        // A blank name falls back to the sender's email.
        emailService.sendFeedbackEmail(StringUtils.defaultIfBlank(name, email), email, message);
        logger.info("Feedback sent from " + email);
        String referer = req.getHeader("Referer");
        if (StringUtils.isNotBlank(referer)) {
            resp.sendRedirect(referer);
        } else {
            resp.setContentType("text/plain;charset=UTF-8");
            resp.getWriter().write("OK");
        }
    }
}
