/*
 * Handles license-change notifications posted to this servlet by the payment provider. Every
 * notification is first mailed as a dump of its parameters. If it marks the license as expired,
 * the user named by EXTERNAL_CUSTOMER_REFERENCE is switched to the free plan, audited and reported
 * by mail. The downgrade and the reply sit in separate try blocks, so a failed downgrade is logged
 * and mailed but does not stop the inherited sendAvangateResponse from being called with
 * LICENSE_CODE and EXPIRATION_DATE.
 */
package com.tallara.online.web.servlet;

import com.tallara.online.domain.User;
import com.tallara.online.service.UserService;
import com.tallara.online.service.audit.AuditUserService;
import com.tallara.online.service.email.EmailService;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class LicenseNotificationAvangateServlet extends AvangateServlet {
    private static final Logger logger = Logger.getLogger(LicenseNotificationAvangateServlet.class);

    /**
     * These service instances are created once per servlet instance and shared by every request it
     * serves.
     */
    private UserService userService = new UserService();
    private EmailService emailService = new EmailService();
    private AuditUserService auditUserService = new AuditUserService();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        final String externalId = req.getParameter("EXTERNAL_CUSTOMER_REFERENCE");
        final String payerEmail = req.getParameter("EMAIL");
        logger.info(String.format("=============== Accepting new notification (%s, %s) ==================", externalId, payerEmail));

        // This is sent before any processing, so the raw parameters are reported even when later
        // steps fail or the notification is ignored.
        emailService.sendMeNotification("License change notification for " + payerEmail, dumpParameters(req));

        try {
            final String expired = req.getParameter("EXPIRED");
            // Only the exact string "1" triggers a downgrade; a missing EXPIRED parameter or any
            // other value, such as "0", falls to the ignore branch.
            if ("1".equals(expired)) {

                if (!StringUtils.isBlank(externalId)) {
                    // A false result is treated as an account that was already downgraded, so
                    // repeated expiry notifications for the same user only log.
                    final boolean success = userService.switchToFree(externalId);
                    if (success) {
                        // The user is loaded after the switch, so the audit event and the mail use
                        // the stored user rather than request data.
                        final User user = userService.getUser(externalId);
                        auditUserService.downgradeEvent(user);

                        logger.info("Account successfully downgraded for " + user.getEmail());
                        final String firstName = req.getParameter("FIRST_NAME");
                        final String lastName = req.getParameter("LAST_NAME");
                        String emailSubject = "SUBSCRIPTION expired";
                        String emailMessage = String.format("User id: %s\nUser name: %s %s\nUser email: %s\nPayment email: %s", externalId, firstName, lastName, user.getEmail(), payerEmail);
                        emailService.sendMeNotification(emailSubject, emailMessage);
                    } else {
                        logger.info("Account has been already downgraded before. Ignoring...");
                    }
                } else {
                    logger.warn("External user id is not specified");
                }
            } else {
                logger.info("Expired value " + expired + ". Ignoring...");
            }
        } catch (Exception ex) {
            String emailSubject = String.format("ERROR during license change notification for (%s, %s)", externalId, payerEmail);
            logger.error(emailSubject, ex);
            String emailMessage = ExceptionUtils.getStackTrace(ex);
            emailService.sendMeNotification(emailSubject, emailMessage);
        }

        try {
            final String licenseCode = req.getParameter("LICENSE_CODE");
            final String expirationDate = req.getParameter("EXPIRATION_DATE");

            // This runs whether or not the downgrade succeeded. Null license or date values are
            // passed through unchanged.
            sendAvangateResponse(req, resp, licenseCode, expirationDate);
        } catch (Exception ex) {
            String emailSubject = String.format("ERROR during sending response to Avangate for (%s, %s)", externalId, payerEmail);
            logger.error(emailSubject, ex);
            String emailMessage = ExceptionUtils.getStackTrace(ex);
            // The mailed subject carries only the payer email, while the logged line also includes
            // the external id.
            emailService.sendMeNotification("ERROR during sending response to Avangate for " + payerEmail, emailMessage);
        }
    }

    /**
     * Builds one "name = value" line per request parameter, in the order the container enumerates
     * them. For a repeated parameter only the first value appears, because getParameter returns
     * the first. A request with no parameters yields an empty string.
     */
    private static String dumpParameters(HttpServletRequest request) {
        Enumeration paramNames = request.getParameterNames();
        StringBuffer stringBuffer = new StringBuffer();
        while (paramNames.hasMoreElements()) {
            String paramName = (String) paramNames.nextElement();
            String paramValue = request.getParameter(paramName);
            stringBuffer.append(paramName).append(" = ").append(paramValue).append("\n");
        }
        return stringBuffer.toString();
    }
}
