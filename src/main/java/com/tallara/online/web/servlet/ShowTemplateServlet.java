/*
 * Turns a shared template link into a signing session for a new guest. The template found by
 * linkId must belong to an author who is PRO or on trial. A guest user is then signed up with the
 * request locale, and a copy of the template is created with that guest invited. The browser is
 * redirected to sign the copy. Each step is recorded through the audit services, and failures are
 * logged and rethrown as ServletException.
 */
package com.tallara.online.web.servlet;

import com.tallara.online.domain.Document;
import com.tallara.online.domain.User;
import com.tallara.online.service.TemplateService;
import com.tallara.online.service.UserService;
import com.tallara.online.service.audit.AuditDocumentService;
import com.tallara.online.service.audit.AuditUserService;
import com.tallara.online.utils.RedirectSignType;
import com.tallara.online.utils.WebUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ShowTemplateServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ShowTemplateServlet.class);

    private final TemplateService templateService = new TemplateService();
    private final UserService userService = new UserService();
    private final AuditUserService auditUserService = new AuditUserService();
    private final AuditDocumentService auditDocumentService = new AuditDocumentService();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            final String linkId = req.getParameter("linkId");

            final Document template = templateService.findTemplateByLink(linkId);
            // A missing template ends the request with nothing written.
            if (template == null) {
                logger.warn("Failed to find template for link id = " + linkId);
                return;
            }

            // Authors who are neither PRO nor on trial get a plain HTML message, and no guest
            // account is created for them.
            if (!template.getAuthor().isProOrTrial()) {
                logger.warn("Failed to show template for link id = " + linkId + "(author is not PRO)");
                String msg = "The document owner is not an upgraded user. Document signing is not possible.";
                resp.setContentType("text/html");
                PrintWriter pw = resp.getWriter();
                pw.println(msg);
                pw.close();
                return;
            }

            // Locale.toString gives a string such as "en_US" for a US English browser.
            final User signer = userService.signUpGuestUser(req.getLocale().toString());
            // If no guest could be created, the request ends with an empty response.
            if (signer == null) {
                logger.error("Failed to generate guest user.");
                return;
            }
            auditUserService.createGuestUser(signer);
            final Document document = templateService.createDocumentAndInviteUser(template.getExternalId(), signer);

            // The author is taken from the new copy, not from the template object, for both audit
            // events.
            final User docAuthor = document.getAuthor();
            auditDocumentService.copyDocumentEvent(docAuthor, template.getExternalId(), document);
            auditDocumentService.inviteSignerEvent(docAuthor, document.getInvitations());

            String redirectUrl = WebUtils.buildSignDocumentUrl(document.getExternalId(), RedirectSignType.SIGNING_COMPLETED);
            resp.sendRedirect(resp.encodeRedirectURL(redirectUrl));

            // This is recorded after sendRedirect. A failure here is still logged and rethrown,
            // but the redirect is already set on the response.
            auditUserService.invitationLogInEvent(signer);
        } catch (Exception ex) {
            logger.error("Failed to show template", ex);
            throw new ServletException(ex);
        }
    }
}
