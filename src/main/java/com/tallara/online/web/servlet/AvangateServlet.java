/*
 * Builds the read receipt that subclasses send back to the payment notification service. Each
 * sendAvangateResponse overload passes its values to sendReceipt. sendReceipt appends each value
 * and then the current date, each prefixed by its byte length, signs the result with hmacMd5 and
 * writes it as the response body. The key is read from the context parameter for every receipt.
 */
package com.tallara.online.web.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base of the servlets Avangate notifies: answers with the read receipt
 * {@code <EPAYMENT>DATE|HASH</EPAYMENT>}, HASH being the HMAC-MD5 (hex) with the account's secret key over
 * each value (then DATE) prefixed by its length in bytes.
 */
public abstract class AvangateServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(AvangateServlet.class);

    /**
     * Context parameter holding the Avangate secret key.
     */
    public static final String SECRET_KEY_PARAMETER = "com.tallara.online.AVANGATE_SECRET_KEY";

    /**
     * Answers a licence change notification (LICENSE_CODE, EXPIRATION_DATE).
     */
    protected void sendAvangateResponse(HttpServletRequest req, HttpServletResponse resp, String licenseCode,
            String expirationDate) throws IOException {
        sendReceipt(resp, licenseCode, expirationDate);
    }

    /**
     * Answers an instant payment notification (IPN_PID[0], IPN_PNAME[0], IPN_DATE).
     */
    protected void sendAvangateResponse(HttpServletRequest req, HttpServletResponse resp, String productId,
            String productName, String ipnDate) throws IOException {
        sendReceipt(resp, productId, productName, ipnDate);
    }

    private void sendReceipt(HttpServletResponse resp, String... values) throws IOException {
        // Formatted in the server's default time zone; the same string is both signed and sent
        // before the hash.
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        StringBuilder source = new StringBuilder();
        for (String value : values) {
            // A null value counts as empty and adds "0": license "AB12" with no expiry date gives
            // "4AB120", then "14" and the date.
            appendWithLength(source, StringUtils.defaultString(value));
        }
        appendWithLength(source, date);
        String receipt = "<EPAYMENT>" + date + "|" + hmacMd5(source.toString()) + "</EPAYMENT>";
        logger.debug("Avangate read receipt " + receipt);
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().print(receipt);
    }

    private static void appendWithLength(StringBuilder source, String value) {
        // The length is in UTF-8 bytes, not characters, so "é" is written as "2é".
        source.append(value.getBytes(StandardCharsets.UTF_8).length).append(value);
    }

    private String hmacMd5(String source) {
        String secretKey = getServletContext().getInitParameter(SECRET_KEY_PARAMETER);
        // A missing or empty key fails the response with IllegalStateException rather than signing
        // with no key.
        if (StringUtils.isEmpty(secretKey)) {
            throw new IllegalStateException("Context parameter " + SECRET_KEY_PARAMETER + " is not set");
        }
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(source.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, so the 16-byte MD5 digest becomes 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to sign the Avangate response", e);
        }
    }
}
