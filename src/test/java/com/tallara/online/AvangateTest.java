/*
 * Posts form-encoded notifications to /paymentAvangate and /licenseNotificationAvangate, as the
 * payment provider would. Each answer's signed receipt is then checked, along with the user's
 * account type, the audit events and the mails. assertReceipt recomputes the HMAC with the
 * AVANGATE_SECRET_KEY constant and compares it with the hash in the answer. The checkout test
 * follows the redirects by hand with HtmlUnit, and the contact-form test posts to /contactForm and
 * reads the mail GreenMail caught.
 */
package com.tallara.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.tallara.online.domain.AccountType;
import com.tallara.online.domain.AuditEventType;
import com.tallara.online.domain.User;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.TransactionCallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The calls Avangate makes (form-encoded POSTs, answered with the read receipt {@code <EPAYMENT>DATE|HASH</EPAYMENT>},
 * HASH = HMAC-MD5 hex over each value, then DATE, each prefixed by its length in bytes) and the contact form.
 */
public class AvangateTest extends WebAppTestBase {

    /**
     * With redirects off, the PRE phase for the ANNUAL plan answers with a Location holding
     * PRODS=4653034 and the user's external id as CUSTOMERID. Its decoded BACK_REF points back to
     * /paymentAvangate with a paymentId, and following that ends on /paymentSuccess.xhtml.
     * Returning alone leaves the account FREE.
     */
    @Test
    public void checkoutRedirectsWithCustomerIdAndReturnsToPaymentSuccess() throws Exception {
        User user = signUpUser("avangate-checkout@example.com", "secret1");
        try (WebClient webClient = newWebClient()) {
            logIn(webClient, "avangate-checkout@example.com", "secret1");
            webClient.getOptions().setRedirectEnabled(false);
            String location = webClient.loadWebResponse(new WebRequest(new URL(baseUrl() + "/paymentAvangate?phase=PRE&plan=ANNUAL")))
                    .getResponseHeaderValue("Location");
            // The & on both sides of each pair keeps a longer value, such as PRODS=46530345, from
            // passing.
            assertTrue(location, location.contains("PRODS=4653034&") && location.contains("&CUSTOMERID=" + user.getExternalId() + "&"));
            // 9 is the length of "BACK_REF=". The value is taken to the end of the Location, so
            // BACK_REF must be its last parameter.
            String backUrl = URLDecoder.decode(location.substring(location.indexOf("BACK_REF=") + 9), "UTF-8");
            assertTrue(backUrl, backUrl.startsWith(baseUrl() + "/paymentAvangate?paymentId="));
            webClient.getOptions().setRedirectEnabled(true);
            HtmlPage page = webClient.getPage(backUrl);
            assertTrue(page.getUrl().getPath().endsWith("/paymentSuccess.xhtml"));
        }
        assertEquals(AccountType.FREE, new UserService().getUserByEmail("avangate-checkout@example.com").getAccountType());
    }

    /**
     * The COMPLETE notification finds its user by EXTERNAL_CUSTOMER_REFERENCE, although
     * CUSTOMEREMAIL names another address. The PAYMENT_AUTHORIZED one has no reference and finds
     * its user by an e-mail in different case. Both users end PRO, with one UPGRADE event and a
     * mail each.
     */
    @Test
    public void paymentNotificationUpgradesByReferenceOrEmail() throws Exception {
        User byReference = signUpUser("avangate-ref@example.com", "secret1");
        signUpUser("avangate-mail@example.com", "secret1");
        String answer = post("/paymentAvangate", "ORDERSTATUS", "COMPLETE", "EXTERNAL_CUSTOMER_REFERENCE", byReference.getExternalId(),
                "CUSTOMEREMAIL", "payer@example.com", "IPN_PID[]", "4653035", "IPN_PNAME[]", "TallaRa PRO", "IPN_DATE", "20261210120000");
        // The receipt hashes the IPN_PID[], IPN_PNAME[] and IPN_DATE values, in that order.
        assertReceipt(answer, "4653035", "TallaRa PRO", "20261210120000");
        post("/paymentAvangate", "ORDERSTATUS", "PAYMENT_AUTHORIZED", "CUSTOMEREMAIL", "Avangate-Mail@example.com",
                "IPN_PID[]", "4653034", "IPN_PNAME[]", "TallaRa PRO annual", "IPN_DATE", "20261210120001");
        for (String email : new String[] {"avangate-ref@example.com", "avangate-mail@example.com"}) {
            User user = new UserService().getUserByEmail(email);
            assertEquals(AccountType.PRO, user.getAccountType());
            assertEquals(1, countEvents(user, AuditEventType.UPGRADE));
            assertNotNull(waitForMail("SUCCESSFUL upgrade", email));
        }
    }

    /**
     * A PENDING status still gets a valid receipt, but leaves the account FREE with no UPGRADE
     * event.
     */
    @Test
    public void otherOrderStatusChangesNothing() throws Exception {
        User user = signUpUser("avangate-pending@example.com", "secret1");
        String answer = post("/paymentAvangate", "ORDERSTATUS", "PENDING", "EXTERNAL_CUSTOMER_REFERENCE", user.getExternalId(),
                "IPN_PID[]", "4653035", "IPN_PNAME[]", "TallaRa PRO", "IPN_DATE", "20261210120002");
        assertReceipt(answer, "4653035", "TallaRa PRO", "20261210120002");
        assertEquals(AccountType.FREE, new UserService().getUser(user.getExternalId()).getAccountType());
        assertEquals(0, countEvents(user, AuditEventType.UPGRADE));
    }

    @Test
    public void expiredLicenseDowngradesToFree() throws Exception {
        User user = signUpUser("avangate-expired@example.com", "secret1");
        post("/paymentAvangate", "ORDERSTATUS", "COMPLETE", "EXTERNAL_CUSTOMER_REFERENCE", user.getExternalId(),
                "IPN_PID[]", "4653035", "IPN_PNAME[]", "TallaRa PRO", "IPN_DATE", "20261210120003");
        assertEquals(AccountType.PRO, new UserService().getUser(user.getExternalId()).getAccountType());
        String answer = post("/licenseNotificationAvangate", "EXPIRED", "1", "EXTERNAL_CUSTOMER_REFERENCE", user.getExternalId(),
                "EMAIL", "avangate-expired@example.com", "LICENSE_CODE", "LC-42", "EXPIRATION_DATE", "2026-12-10 12:00:00");
        assertReceipt(answer, "LC-42", "2026-12-10 12:00:00");
        assertEquals(AccountType.FREE, new UserService().getUser(user.getExternalId()).getAccountType());
        assertEquals(1, countEvents(user, AuditEventType.DOWNGRADE));
        assertNotNull(waitForMail("SUBSCRIPTION expired", "avangate-expired@example.com"));
    }

    /**
     * The form answers a plain OK. The mail's Reply-To is the sender's address, and its From
     * starts with the sender's name.
     */
    @Test
    public void contactFormSendsFeedbackEmail() throws Exception {
        assertEquals("OK", post("/contactForm", "name", "Dora Contact", "email", "dora@example.com", "message", "Invoice please"));
        MimeMessage mail = waitForMail("TallaRa Feedback", "Invoice please");
        assertNotNull(mail);
        assertEquals("dora@example.com", mail.getReplyTo()[0].toString());
        assertTrue(mail.getFrom()[0].toString().startsWith("Dora Contact"));
    }

    /**
     * nameValues holds pairs, name then value. Each is URL-encoded, so IPN_PID[] is sent as
     * IPN_PID%5B%5D; an odd count throws on the last name.
     */
    private static String post(String path, String... nameValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    private static void assertReceipt(String answer, String... values) throws Exception {
        // matches() requires the whole answer to be the receipt: 14 digits, a bar, and 32
        // lowercase hex digits, the size of an MD5 hash in hex.
        Matcher matcher = Pattern.compile("<EPAYMENT>(\\d{14})\\|([0-9a-f]{32})</EPAYMENT>").matcher(answer);
        assertTrue(answer, matcher.matches());
        StringBuilder source = new StringBuilder();
        for (String value : values) {
            // Each value is prefixed by its UTF-8 byte length: LC-42 becomes 5LC-42, and 4653035
            // becomes 74653035.
            source.append(value.getBytes(StandardCharsets.UTF_8).length).append(value);
        }
        // The date matched \d{14}, so its length prefix is always 14.
        source.append(14).append(matcher.group(1));
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(AVANGATE_SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        StringBuilder hash = new StringBuilder();
        for (byte b : mac.doFinal(source.toString().getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps leading zeros, so each of the 16 bytes gives exactly two lowercase
            // digits.
            hash.append(String.format("%02x", b));
        }
        assertEquals(hash.toString(), matcher.group(2));
    }

    private static long countEvents(final User user, final AuditEventType type) {
        // Counts the user's events of that type inside a TransactionCallback; the Long result is
        // unboxed to long.
        return new TransactionCallback<Long>() {
            @Override
            public Long doInTransaction(EntityManager em) {
                return em.createQuery("SELECT COUNT(e) FROM AuditEvent e WHERE e.user.id = :id AND e.eventType = :type", Long.class)
                        .setParameter("id", user.getId()).setParameter("type", type).getSingleResult();
            }
        }.execute();
    }

    // e-mails leave on their own thread: the first one with that subject and text within a few seconds, or null
    private static MimeMessage waitForMail(String subject, String text) throws Exception {
        // Up to 50 rounds of 100 ms. It returns null on timeout, so callers check with
        // assertNotNull.
        for (int i = 0; i < 50; i++) {
            for (MimeMessage message : greenMail().getReceivedMessages()) {
                // The subject is matched by prefix, and the body through String.valueOf of
                // getContent.
                if (message.getSubject().startsWith(subject) && String.valueOf(message.getContent()).contains(text)) {
                    return message;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
