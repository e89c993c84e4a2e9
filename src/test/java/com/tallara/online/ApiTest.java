/*
 * Exercises the public v1 REST API through one shared Jersey client. Requests authenticate with
 * HTTP Basic, using the user's API key as the name and an empty password; uploads go as multipart
 * and signature requests as JSON. Results are checked from the JSON answers, read by a small regex
 * helper, and from the database through query and JpaUtils, including the AuditApiRequest and
 * AuditApiCallback rows. Signing takes the session cookie set by an invitation link and puts a PNG
 * signature to the internal API. Mails and callbacks are polled for rather than read once.
 */
package com.tallara.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.tallara.online.domain.User;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.JpaUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.junit.Test;

/**
 * Public API v1 over HTTP: upload, signature request, and the callback when every signer has signed.
 */
public class ApiTest extends WebAppTestBase {

    /**
     * Multipart support is registered so upload can post FormDataMultiPart; Basic authentication
     * is registered per target in each helper, not here.
     */
    private static final Client client = ClientBuilder.newClient().register(MultiPartFeature.class);

    /**
     * A valid upload answers 200 with a document_id, and the stored PDF's first page carries the
     * demo watermark text. A .txt file is refused with 415 and an unknown key with 401.
     */
    @Test
    public void uploadsPdfWithWatermarksInTestModeAndAnswers415And401() throws Exception {
        String key = apiKey("api-upload@example.com");
        Response ok = upload(key, "contract.pdf", pdf("Contract"));
        String answer = ok.readEntity(String.class);
        assertEquals(answer, 200, ok.getStatus());
        String documentId = field(answer, "document_id");
        // The page content stream is decoded as ISO-8859-1, which maps each byte to one char, so
        // the watermark's literal text can be searched.
        assertTrue("TEST mode watermark", new String(new PdfReader(storedPdf(documentId)).getPageContent(1), "ISO-8859-1")
                .contains("TallaRa Demo Mode"));

        assertEquals(415, upload(key, "notes.txt", "hello".getBytes()).getStatus());
        assertEquals(401, upload("no-such-key", "contract.pdf", pdf("Contract")).getStatus());

        // each request of the key's user is recorded with its answer, the uploaded document and the caller's own
        // address: the upload's X-Forwarded-For header comes from no trusted proxy
        List<?> rows = query("select r.requestType, r.responseCode, r.success, d.externalId, r.ipAddress from AuditApiRequest r"
                + " left join r.document d where r.user.email = 'api-upload@example.com' order by r.id");
        // The 401 call used a key with no user, so only the 200 and the 415 appear under this
        // user's e-mail.
        assertEquals(2, rows.size());
        // Arrays.toString of each row array gives the bracketed, comma-separated form compared
        // here. The refused upload has no document, so the left join yields null there.
        assertEquals("[UPLOAD_DOCUMENT, 200, true, " + documentId + ", 127.0.0.1]", java.util.Arrays.toString((Object[]) rows.get(0)));
        assertEquals("[UPLOAD_DOCUMENT, 415, false, null, 127.0.0.1]", java.util.Arrays.toString((Object[]) rows.get(1)));
    }

    /**
     * With use_text_tags the [s:client] text in the PDF becomes a SIGNATURE field of the role
     * named client. The signer's e-mail comes back lowercased. The access code makes the
     * invitation link redirect to the access-code page.
     */
    @Test
    public void sendsSignatureRequestWithTextTagsAndAccessCodeAndValidates() throws Exception {
        String key = apiKey("api-request@example.com");
        String documentId = field(upload(key, "tags.pdf", pdf("Sign here: [s:client]")).readEntity(String.class), "document_id");
        // Purging leaves only mail sent after this point, since awaitMail returns the first
        // message to a recipient.
        greenMail().purgeEmailFromAllMailboxes();

        Response response = sendRequest(key, "{\"use_text_tags\":true,\"documents\":[{\"document_id\":\"" + documentId
                + "\",\"subject\":\"Please sign the tags\",\"signers\":[{\"email\":\"Api-Client@Example.com\","
                + "\"role\":\"client\",\"access_code\":\"1234\"}]}]}");
        String answer = response.readEntity(String.class);
        assertEquals(answer, 200, response.getStatus());
        assertNotNull(field(answer, "signature_request_id"));
        assertEquals("api-client@example.com", field(answer, "email"));
        assertEquals("false", field(answer, "is_completed"));

        MimeMessage mail = awaitMail("api-client@example.com");
        assertEquals("Please sign the tags", mail.getSubject());
        // count() comes back as a Long, hence 1L.
        assertEquals("the text tag became the role's field", 1L, query("select count(f) from DocumentField f where f.role.name = 'client'"
                + " and f.type = com.tallara.online.domain.DocumentFieldType.SIGNATURE and f.role.document.externalId = '" + documentId + "'").get(0));
        // Redirects are not followed, so the Location header can be checked.
        Response opened = client.target(field(answer, "sign_document_url")).property(ClientProperties.FOLLOW_REDIRECTS, false)
                .request().get();
        assertTrue("access code asked", opened.getLocation().getPath().endsWith("/enterAccessCode.xhtml"));
        // Exactly one audited 200 request is linked to the signature request just created.
        assertEquals(1L, query("select count(r) from AuditApiRequest r where r.signatureRequest.externalId = '"
                + field(answer, "signature_request_id") + "' and r.responseCode = 200").get(0));

        // Fields given for one signer but not for the other make the whole request a 400 that
        // names the document.
        Response mixed = sendRequest(key, "{\"documents\":[{\"document_id\":\"" + documentId + "\",\"signers\":["
                + "{\"email\":\"api-a@example.com\",\"fields\":[{\"page\":0,\"rectangle\":[10,10,90,40],\"type\":\"SIGNATURE\"}]},"
                + "{\"email\":\"api-b@example.com\"}]}]}");
        assertEquals(400, mixed.getStatus());
        assertTrue(mixed.readEntity(String.class).contains("Fields must be specified for all signers of document " + documentId));
        // An unknown document_id is a 400 whose body names that id.
        Response unknown = sendRequest(key, "{\"documents\":[{\"document_id\":\"no-such-document\",\"signers\":[{\"email\":\"api-a@example.com\"}]}]}");
        assertEquals(400, unknown.getStatus());
        assertTrue(unknown.readEntity(String.class).contains("Document with id no-such-document not found"));
    }

    /**
     * The author's callback URL first points at /testApiCallback, and after both signatures one
     * successful SIGNATURE_REQUEST_COMPLETED callback is recorded. The URL is then pointed at the
     * upload endpoint. That endpoint refuses the callback, so the second recorded callback is a
     * failure with BAD_HTTP_STATUS.
     */
    @Test
    public void callsBackWhenEverySignerHasSigned() throws Exception {
        String key = apiKey("api-callback@example.com");
        User author = new UserService().getUserByEmail("api-callback@example.com");
        new UserService().changeCallbackUrl(author, baseUrl() + "/testApiCallback");
        String documentId = field(upload(key, "two.pdf", pdf("Two signers")).readEntity(String.class), "document_id");
        String answer = sendRequest(key, "{\"documents\":[{\"document_id\":\"" + documentId + "\",\"signers\":["
                + "{\"email\":\"api-signer1@example.com\"},{\"email\":\"api-signer2@example.com\"}]}]}").readEntity(String.class);
        // fields collects every sign_document_url in the answer, one per signer.
        List<String> urls = fields(answer, "sign_document_url");
        assertEquals(answer, 2, urls.size());
        sign(urls.get(0), documentId);
        sign(urls.get(1), documentId);
        // the broker works off one queue: an event after the first signature would have been recorded before this one
        assertEquals("[SIGNATURE_REQUEST_COMPLETED, true, null, " + field(answer, "signature_request_id") + "]", awaitCallbacks(1).get(0));

        // a callback URL that answers an error status (415: it takes multipart only)
        new UserService().changeCallbackUrl(author, baseUrl() + "/api/v1/documents");
        String otherId = field(upload(key, "one.pdf", pdf("One signer")).readEntity(String.class), "document_id");
        answer = sendRequest(key, "{\"documents\":[{\"document_id\":\"" + otherId + "\",\"signers\":[{\"email\":\"api-signer1@example.com\"}]}]}")
                .readEntity(String.class);
        sign(field(answer, "sign_document_url"), otherId);
        // awaitCallbacks(2) waits until this user has two callback rows; get(1) is the second by
        // id.
        assertEquals("[SIGNATURE_REQUEST_COMPLETED, false, BAD_HTTP_STATUS, " + field(answer, "signature_request_id") + "]",
                awaitCallbacks(2).get(1));
    }

    /**
     * After the first of two signatures the document is still NEW, and only the second makes it
     * SIGNED. With send_emails false, the mailbox lookup with the author's address finds no
     * message.
     */
    @Test
    public void requestWithoutEmailsMarksItsDocumentSignedOnceEverySignerHasSigned() throws Exception {
        String key = apiKey("api-quiet@example.com");
        String documentId = field(upload(key, "quiet.pdf", pdf("No mails")).readEntity(String.class), "document_id");
        List<String> urls = fields(sendRequest(key, "{\"send_emails\":false,\"documents\":[{\"document_id\":\"" + documentId
                + "\",\"signers\":[{\"email\":\"quiet1@example.com\"},{\"email\":\"quiet2@example.com\"}]}]}")
                .readEntity(String.class), "sign_document_url");
        // The status query is reused after each signature; the toString of the status value is
        // compared with NEW and SIGNED.
        String status = "select d.status from Document d where d.externalId = '" + documentId + "'";
        sign(urls.get(0), documentId);
        assertEquals("NEW", query(status).get(0).toString());
        sign(urls.get(1), documentId);
        assertEquals("SIGNED", query(status).get(0).toString());
        assertEquals("no mails", 0, greenMail().getReceivedMessagesForDomain("api-quiet@example.com").length);
    }

    private static String apiKey(String email) {
        // Signs up a new user with a fixed password and returns the key of the API config that
        // UserService gives for that user.
        return new UserService().getOrCreateApiConfig(signUpUser(email, "secret1")).getKey();
    }

    private static Response upload(String key, String fileName, byte[] content) {
        FormDataMultiPart multiPart = new FormDataMultiPart();
        // The part is named file and carries the given file name.
        multiPart.bodyPart(new StreamDataBodyPart("file", new java.io.ByteArrayInputStream(content), fileName));
        return client.target(baseUrl() + "/api/v1/documents").register(HttpAuthenticationFeature.basic(key, ""))
                .request().header("X-Forwarded-For", "198.51.100.23").post(Entity.entity(multiPart, multiPart.getMediaType()));
    }

    private static Response sendRequest(String key, String json) {
        return client.target(baseUrl() + "/api/v1/signature_requests").register(HttpAuthenticationFeature.basic(key, ""))
                .request().post(Entity.entity(json, MediaType.APPLICATION_JSON));
    }

    // as the signer: open the invitation link with a new session, then sign through the internal API
    private static void sign(String signDocumentUrl, String documentId) throws Exception {
        // The GET is not redirected, so the JSESSIONID cookie set by the invitation link is
        // captured; that session is sent with the internal API call.
        NewCookie session = client.target(signDocumentUrl).property(ClientProperties.FOLLOW_REDIRECTS, false)
                .request().get().getCookies().get("JSESSIONID");
        // A blank 4x2 image encoded as PNG serves as the drawn signature and goes into the JSON as
        // Base64.
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The signature is placed on page 0 in the rectangle [100,100,300,150] and marked DRAW;
        // anything but 200 fails the test.
        Response signed = client.target(baseUrl() + "/api/internal/documents/" + documentId).request().cookie(session)
                .put(Entity.json("{\"signatures\":[{\"page\":0,\"rectangle\":[100,100,300,150],\"image\":\""
                        + Base64.getEncoder().encodeToString(png.toByteArray()) + "\",\"usedSignature\":\"DRAW\"}]}"));
        assertEquals(200, signed.getStatus());
    }

    private static List<String> awaitCallbacks(int count) throws InterruptedException {
        List<String> callbacks = new ArrayList<>();
        // Polls every 200 ms, at most 100 times (about 20 seconds), and stops once count rows
        // exist. The list is rebuilt each round so no row is counted twice.
        for (int i = 0; i < 100 && callbacks.size() < count; i++) {
            Thread.sleep(200);
            callbacks.clear();
            // The query is fixed to the api-callback user, so this helper fits only the callback
            // test.
            for (Object row : query("select c.eventType, c.success, c.failureReason, r.externalId from AuditApiCallback c"
                    + " join c.signatureRequest r where c.user.email = 'api-callback@example.com' order by c.id")) {
                callbacks.add(java.util.Arrays.toString((Object[]) row));
            }
        }
        // Fails with the rows as message if fewer than count appeared in time, or more were
        // present on the last read.
        assertEquals(callbacks.toString(), count, callbacks.size());
        return callbacks;
    }

    private static MimeMessage awaitMail(String recipient) throws Exception {
        // Up to 100 rounds of 200 ms; the first recipient must equal the given address exactly, so
        // callers pass it lowercased.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage message : greenMail().getReceivedMessages()) {
                if (message.getAllRecipients()[0].toString().equals(recipient)) {
                    return message;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no mail to " + recipient);
    }

    /**
     * Reads the Document's pdf Blob inside a transaction and copies its bytes out before commit.
     * The entity manager is closed even when the query fails.
     */
    private static byte[] storedPdf(String documentId) throws Exception {
        EntityManager em = JpaUtils.createEntityManager();
        try {
            em.getTransaction().begin();
            Blob pdf = (Blob) em.createQuery("select d.pdf from Document d where d.externalId = :id")
                    .setParameter("id", documentId).getSingleResult();
            // Blob positions start at 1, and the length is cast to int for the byte count.
            byte[] bytes = pdf.getBytes(1, (int) pdf.length());
            em.getTransaction().commit();
            return bytes;
        } finally {
            em.close();
        }
    }

    /**
     * Builds a one-page PDF holding the text as a paragraph, so a tag such as [s:client] ends up
     * in the page content.
     */
    private static byte[] pdf(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(text));
        document.close();
        return out.toByteArray();
    }

    /**
     * Returns the first value of the key, or null when the answer lacks it.
     */
    private static String field(String json, String name) {
        List<String> values = fields(json, name);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> fields(String json, String name) {
        List<String> values = new ArrayList<>();
        // After the key and colon, an optional opening quote is skipped, and the value runs to the
        // next quote, comma or closing brace. Strings, numbers and booleans are read alike:
        // "is_completed":false gives false. A value that contains a comma ends at it.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }
}
