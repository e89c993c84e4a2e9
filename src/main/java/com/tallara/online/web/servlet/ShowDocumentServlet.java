/*
 * Opens a document for the signer of an invitation, found by invitationId and documentId. If
 * nobody or a different user is signed in, the signer is logged into the session. If the
 * invitation needs an access code the session has not yet recorded, the user is sent to enter it.
 * Otherwise the browser is redirected to the signing page. After signing, it goes to the signature
 * request's custom URL when one is set, or the standard signing-completed target, with
 * embedded=true added for embedded requests.
 */
package com.tallara.online.web.servlet;

import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.InvitationStatus;
import com.tallara.online.domain.SignatureRequest;
import com.tallara.online.domain.User;
import com.tallara.online.service.InvitationService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.audit.AuditUserService;
import com.tallara.online.utils.RedirectSignType;
import com.tallara.online.utils.WebUtils;
import com.tallara.online.web.bean.EnterAccessCodeBean;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ShowDocumentServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ShowDocumentServlet.class);

    private InvitationService invitationService = new InvitationService();
    private AuditUserService auditUserService = new AuditUserService();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            final String invitationId = req.getParameter("invitationId");
            final String documentId = req.getParameter("documentId");

            final Invitation invitation = invitationService.findInvitation(invitationId, documentId);
            // An unknown invitation returns without a redirect or body, leaving the response
            // empty.
            if (invitation == null) {
                return;
            }

            // Deleted invitations go to their own page before any log-in happens.
            if (invitation.getStatus() == InvitationStatus.DELETED) {
                resp.sendRedirect("invitationDeleted.xhtml");
                return;
            }

            final User signer = invitation.getSigner();

            // Users are compared by email, not by object, so the same signer reopening the link
            // keeps the current session and does not add another log-in audit event.
            if (UserData.user() == null || !signer.getEmail().equals(UserData.user().getEmail())) {
                WebUtils.renewSession(req);

                UserData.logIn(signer);

                resp.setHeader("P3P", "CP=\"Wrong P3P content\"");
                auditUserService.invitationLogInEvent(signer);
            }

            // Entered codes are kept per document, and a null hash means none was entered for this
            // document in this session. Only when the invitation also has a code hash is the user
            // sent to the entry page, with a session bean holding both ids.
            final String enteredAccessCodeHash = UserData.getAccessCodeHash(documentId);
            if (invitation.getAccessCodeHash() != null && enteredAccessCodeHash == null) {
                final EnterAccessCodeBean enterAccessCodeBean = new EnterAccessCodeBean();
                enterAccessCodeBean.init(documentId, invitationId);

                final HttpSession session = req.getSession();
                session.setAttribute("enterAccessCodeBean", enterAccessCodeBean);

                resp.sendRedirect("enterAccessCode.xhtml");
                return;
            }

            String redirectUrl;
            if (invitation.getSignatureRequest() != null) {
                SignatureRequest signatureRequest = invitation.getSignatureRequest();

                String customUrl;
                // The custom URL is URL-encoded because it travels as a value inside the signing
                // URL.
                if (StringUtils.isNotBlank(customUrl = signatureRequest.getRedirectAfterSigningToUrl())) {
                    redirectUrl = WebUtils.buildSignDocumentUrl(documentId, URLEncoder.encode(customUrl, "UTF-8"));
                } else {
                    redirectUrl = WebUtils.buildSignDocumentUrl(documentId, RedirectSignType.SIGNING_COMPLETED);
                }
                // embedded=true is appended after the redirect target is chosen, so it applies to
                // both the custom and the default target.
                if (signatureRequest.isEmbedded()) {
                    redirectUrl += "&embedded=true";
                }
            } else {
                redirectUrl = WebUtils.buildSignDocumentUrl(documentId, RedirectSignType.SIGNING_COMPLETED);
            }
            // encodeRedirectURL may add the session id when cookies are not in use, which carries
            // the signer's session across the redirect.
            resp.sendRedirect(resp.encodeRedirectURL(redirectUrl));
        } catch (Exception ex) {
            logger.error("Failed to show document", ex);
            throw new ServletException(ex);
        }
    }
}
