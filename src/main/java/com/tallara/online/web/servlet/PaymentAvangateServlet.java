/*
 * Drives a checkout round trip and receives payment notifications. A GET with phase=PRE stores a
 * payment id in the session, then redirects the signed-in user to a hosted checkout page. That
 * redirect carries the user's external id and a back URL that repeats the id with phase=POST. A
 * GET with phase=POST compares the returned id with the session copy and, on a match, marks the
 * session user as PRO. POST requests are notifications: an authorized or complete order switches
 * the account to PRO by external id, or by email when no id is given. The inherited
 * sendAvangateResponse is then called in its own try block.
 */
package com.tallara.online.web.servlet;

import com.tallara.online.domain.AccountType;
import com.tallara.online.domain.User;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;
import com.tallara.online.service.audit.AuditUserService;
import com.tallara.online.service.email.EmailService;
import com.tallara.online.utils.WebUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class PaymentAvangateServlet extends AvangateServlet {
    private static final Logger logger = Logger.getLogger(PaymentAvangateServlet.class);

    private UserService userService = new UserService();
    private EmailService emailService = new EmailService();
    private AuditUserService auditUserService = new AuditUserService();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Any other phase value, including none, leaves the GET without a redirect or body.
        final String phase = req.getParameter("phase");
        if ("PRE".equals(phase)) {
            final HttpSession session = req.getSession();
            // An id already in the session is reused, so requesting the PRE phase again in the
            // same session keeps the same back URL. Otherwise a fresh random UUID is generated.
            String paymentId = (String) session.getAttribute("com.tallara.online.PaymentAvangateId");
            if (paymentId == null) {
                paymentId = UUID.randomUUID().toString();
            }
            session.setAttribute("com.tallara.online.PaymentAvangateId", paymentId);
            
            String paymentUrl;
            // endsWith tests whether the plan value is a suffix of "ANNUAL". plan=ANNUAL selects
            // the first checkout link, and a value that is not a suffix of "ANNUAL" selects the
            // second.
            if ("ANNUAL".endsWith(req.getParameter("plan"))) {
                paymentUrl = "https://secure.avangate.com/order/checkout.php?PRODS=4653034&QTY=1&CART=1&CARD=2&ORDERSTYLE=nLWo4pW5iHU=";                
            } else {
                paymentUrl = "https://secure.avangate.com/order/checkout.php?PRODS=4653035&QTY=1&CART=1&CARD=2&ORDERSTYLE=nLWo4pW5iHU=";                
            }
            final User user = UserData.user();

            // The signed-in user's external id is appended to the checkout link as CUSTOMERID.
            paymentUrl += "&" + "CUSTOMERID" + "=" + user.getExternalId();
            // The back URL is URL-encoded as a whole, so its own ? and & stay inside the BACK_REF
            // value and do not split the checkout query string.
            final String backUrl = String.format("%s/paymentAvangate?paymentId=%s&phase=POST", WebUtils.getApplicationRootUrl(req), paymentId);
            final String encodedBackUrl = "BACK_REF=" + URLEncoder.encode(backUrl, "UTF-8");
            resp.sendRedirect(paymentUrl + "&" + encodedBackUrl);
        } else if ("POST".equals(phase)) {
            final HttpSession session = req.getSession();
            final String savedPaymentId = (String) session.getAttribute("com.tallara.online.PaymentAvangateId");
            final String paymentId = req.getParameter("paymentId");

            // All three checks must pass. A missing parameter, a session with no stored id (for
            // example, a new session) or a different id skips the upgrade, but the redirect to
            // paymentSuccess.xhtml below happens in every case.
            if (paymentId != null && savedPaymentId != null && paymentId.equals(savedPaymentId)) {
                final User user = UserData.user();
                // This sets the account type on the object returned by UserData.user(); unlike the
                // notification handler, this branch makes no UserService call.
                user.setAccountType(AccountType.PRO);

                emailService.sendMeNotification("SUCCESSFUL payment", "User: " + user.getEmail());
            }
            resp.sendRedirect("paymentSuccess.xhtml");
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        final String externalId = req.getParameter("EXTERNAL_CUSTOMER_REFERENCE");
        final String payerEmail = req.getParameter("CUSTOMEREMAIL");
        logger.info(String.format("=============== Accepting new notification (%s, %s) ==================", externalId, payerEmail));
        try {
            final String orderStatus = req.getParameter("ORDERSTATUS");
            // Only these two order statuses upgrade; any other status, or a missing one, is logged
            // and ignored.
            if ("PAYMENT_AUTHORIZED".equals(orderStatus)
              || "COMPLETE".equals(orderStatus)) {

                boolean success = false;
                // With no external reference, the account is matched by payer email instead. The
                // same choice is repeated below when loading the user for the audit.
                if (!StringUtils.isBlank(externalId)) {
                    success = userService.switchToPro(externalId);
                } else {
                    success = userService.switchToProByEmail(payerEmail);
                }

                // A false result is treated as an account that was already upgraded, so repeated
                // notifications for the same order only log.
                if (success) {
                    final User user;
                    if (!StringUtils.isBlank(externalId)) {
                        user = userService.getUser(externalId);
                    } else {
                        user = userService.getUserByEmail(payerEmail);
                    }

                    auditUserService.upgradeEvent(user);

                    logger.info("Account successfully upgraded for " + user.getEmail());
                    
                    // getParameter returns the first value of the array-style IPN_PNAME[]
                    // parameter.
                    final String productName = req.getParameter("IPN_PNAME[]");
                    String emailSubject = String.format("SUCCESSFUL upgrade (%s)", productName);
                    String emailMessage = String.format("User id: %s\nUser email: %s\nPayment email: %s", externalId, user.getEmail(), payerEmail);
                    emailService.sendMeNotification(emailSubject, emailMessage);
                } else {
                    logger.info("Account has been already upgraded before. Ignoring...");
                }
            } else {
                logger.info("Order status " + orderStatus + ". Ignoring...");
            }
        } catch (Exception ex) {
            String emailSubject = String.format("ERROR during upgrade for (%s, %s)", externalId, payerEmail);
            logger.error(emailSubject, ex);
            String emailMessage = ExceptionUtils.getStackTrace(ex);
            emailService.sendMeNotification(emailSubject, emailMessage);
        }

        try {
            // getParameterValues returns null when the parameter is absent. Indexing [0] then
            // throws, and the catch below logs and mails the error in place of a response.
            final String productId = req.getParameterValues("IPN_PID[]")[0];
            final String productName = req.getParameterValues("IPN_PNAME[]")[0];
            final String ipnDate = req.getParameter("IPN_DATE");
            sendAvangateResponse(req, resp, productId, productName, ipnDate);
        } catch (Exception ex) {
            String emailSubject = String.format("ERROR during sending response to Avangate for (%s, %s)", externalId, payerEmail);
            logger.error(emailSubject, ex);
            String emailMessage = ExceptionUtils.getStackTrace(ex);
            emailService.sendMeNotification(emailSubject, emailMessage);
        }
    }
}
