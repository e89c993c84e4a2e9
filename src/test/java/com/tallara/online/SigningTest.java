/*
 * Runs signing end to end over HTTP, the way the sign client does it. A signer follows the link
 * from the invitation e-mail, may have to enter an access code, then reads metadata and PUTs
 * signatures or fields under /api/internal/documents. Authors are set up on the service side
 * through author, upload and invite. Signers use separate WebClients, so each one has its own
 * session. Mails are read from the GreenMail server of the base class: mail polls for them, while
 * sent looks only once. Results are checked through status codes, PDF text extracted with PDFBox,
 * and queries on the audit and field tables.
 */
package com.tallara.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.tallara.online.domain.BrandingConfig;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.User;
import com.tallara.online.dto.SignatureRequestDto;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.InvitationService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.PasswordUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.After;
import org.junit.Test;

/**
 * Signing over HTTP as the sign client does it: invitation link, access code, the internal API (metadata, PUT, PDF),
 * the author's fields, demo signing, and the e-mails sent when a document is signed and completed.
 */
public class SigningTest extends WebAppTestBase {

    @Test
    public void signersSignByInvitationLinkAndAllGetTheCompletedPdf() throws Exception {
        User author = author("sign-author@example.com");
        String documentId = upload(author);
        // Two signers without access codes, so each link opens the sign client directly on the
        // document.
        invite(author, documentId, new SignatureRequestDto.SignerDto("sign-one@example.com"),
                new SignatureRequestDto.SignerDto("sign-two@example.com"));

        WebClient one = client();
        Page signClient = one.getPage(invitationLink("sign-one@example.com"));
        assertTrue(signClient.getUrl().toString(), signClient.getUrl().toString().contains("sign/sign.html#/document/" + documentId));
        // The metadata marks the invitation as open, and the signature PUT answers 200.
        assertTrue(get(one, documentId + "/metadata").contains("\"invitationOpen\":true"));
        assertEquals(200, sign(one, documentId));
        // Completing in the sign client logs the signer out, so the next metadata request gets a
        // 302 instead of data.
        HtmlPage done = one.getPage(baseUrl() + "/signingCompleted?result=success");
        assertTrue(done.getUrl().toString().endsWith("/signingSuccess.xhtml"));
        assertEquals("logged out", 302, status(one, HttpMethod.GET, documentId + "/metadata", null));
        // After one of two signers, the author is told the document was signed, but no completion
        // mail may exist yet. sent is used for that check so the test does not wait 20 s for a
        // mail that must not come.
        assertTrue(mail("sign-author@example.com", "Document signed: contract") != null);
        assertEquals("not completed yet", null, sent("sign-one@example.com", "Document completed"));

        WebClient two = client();
        two.getPage(invitationLink("sign-two@example.com"));
        // The second signature completes the document. A repeated PUT by the same signer is
        // refused with 403.
        assertEquals(200, sign(two, documentId));
        assertEquals("signed already", 403, sign(two, documentId));
        // The completion mail goes to the author and both signers at once, and its attached PDF
        // holds an audit trail that names the last signer.
        MimeMessage completed = mail("sign-one@example.com", "Document completed: contract");
        assertEquals("author and both signers", 3, completed.getAllRecipients().length);
        String attached = text(attachment(completed));
        assertTrue(attached, attached.contains("Audit trail") && attached.contains("sign-two@example.com"));

        // download: the signed PDF with its audit trail
        Page pdf = two.getPage(baseUrl() + "/api/internal/documents/" + documentId);
        // The download is served as a PDF under the uploaded file name, and the download itself
        // shows up as an entry in the trail.
        assertEquals("application/pdf", pdf.getWebResponse().getContentType());
        assertTrue(pdf.getWebResponse().getResponseHeaderValue("Content-Disposition").contains("contract.pdf"));
        assertTrue(text(pdf.getWebResponse().getContentAsStream()).contains("Downloaded the document"));
    }

    @Test
    public void accessCodeOpensTheDocumentAndBrandingLeavesOutTheTrail() throws Exception {
        User author = author("code-author@example.com");
        BrandingConfig branding = new UserService().getOrCreateBrandingConfig(author);
        // The audit trail is turned off in the author's branding before the upload. The completed
        // PDF must then hold the contract text but no trail.
        branding.setAddAuditTrail(false);
        new UserService().saveBrandingConfig(author, branding);
        String documentId = upload(author);
        invite(author, documentId, new SignatureRequestDto.SignerDto("code-signer@example.com", null,
                PasswordUtils.createHash("4711")));

        WebClient signer = client();
        HtmlPage page = signer.getPage(invitationLink("code-signer@example.com"));
        // A signer with an access code lands on the code page first. The document API answers 404
        // to both metadata and signing until the right code is entered.
        assertTrue(page.getUrl().toString().endsWith("/enterAccessCode.xhtml"));
        assertEquals("no code yet", 404, status(signer, HttpMethod.GET, documentId + "/metadata", null));
        page = enterCode(page, "1234");
        // A wrong code keeps the signer on the page with an error. The right code redirects to the
        // sign client.
        assertTrue(page.asNormalizedText(), page.asNormalizedText().contains("The access code is not correct."));
        assertEquals(404, sign(signer, documentId));
        Page signClient = enterCode(page, "4711");
        assertTrue(signClient.getUrl().toString(), signClient.getUrl().toString().contains("sign/sign.html#/document/" + documentId));
        assertEquals(200, sign(signer, documentId));

        String attached = text(attachment(mail("code-author@example.com", "Document completed")));
        assertTrue(attached.contains("Contract") && !attached.contains("Audit trail"));
    }

    @Test
    public void drawnAndUploadedSignaturesAreAuditedByKindAndTheDrawingIsRemembered() throws Exception {
        User author = author("kinds-author@example.com");
        String documentId = upload(author);
        invite(author, documentId, new SignatureRequestDto.SignerDto("drawer@example.com"),
                new SignatureRequestDto.SignerDto("uploader@example.com"));

        WebClient drawer = client();
        drawer.getPage(invitationLink("drawer@example.com"));
        // The drawer signs with a DRAW signature that carries its stroke coordinates, then saves
        // its signature settings through the users metadata endpoint. Reading them back must
        // return the same drawing and color index.
        assertEquals(200, sign(drawer, documentId, "\"usedSignature\":\"DRAW\",\"draw\":\"[[10,10,60,40,120,12]]\""));
        WebRequest settings = new WebRequest(new URL(baseUrl() + "/api/internal/users/metadata"), HttpMethod.PUT);
        settings.setAdditionalHeader("Content-Type", "application/json");
        settings.setRequestBody("{\"signatureConfig\":{\"draw\":\"[[10,10,60,40,120,12]]\",\"drawColorIndex\":3,"
                + "\"lastUsedSignature\":\"DRAW\"}}");
        assertEquals(200, drawer.getPage(settings).getWebResponse().getStatusCode());
        String remembered = drawer.getPage(baseUrl() + "/api/internal/users/metadata").getWebResponse().getContentAsString();
        assertTrue(remembered, remembered.contains("\"draw\":\"[[10,10,60,40,120,12]]\"") && remembered.contains("\"drawColorIndex\":3"));

        WebClient uploader = client();
        uploader.getPage(invitationLink("uploader@example.com"));
        assertEquals(200, sign(uploader, documentId, "\"usedSignature\":\"UPLOAD\""));

        // One AuditSignature row per signature, ordered by id. The drawn one keeps its coordinates
        // and the uploaded one has null.
        List<?> rows = query("select s.insertedBy, s.signatureType, s.drawCoors from AuditSignature s"
                + " where s.auditEvent.document.externalId = '" + documentId + "' order by s.id");
        // Both rows are joined as strings so a single comparison checks signer, kind and
        // coordinates.
        assertEquals("[drawer@example.com, DRAW, [[10,10,60,40,120,12]]][uploader@example.com, UPLOAD, null]",
                Arrays.toString((Object[]) rows.get(0)) + Arrays.toString((Object[]) rows.get(1)));
    }

    @Test
    public void deletedInvitationShowsItsPageToASignerNotLoggedIn() throws Exception {
        User author = author("delete-author@example.com");
        String documentId = upload(author);
        String invitationId = invite(author, documentId, new SignatureRequestDto.SignerDto("deleted@example.com"));
        // The invitation is deleted before the signer follows the link, so a client that is not
        // logged in lands on the invitationDeleted page.
        new InvitationService().deleteInvitation(invitationId, documentId, author);
        HtmlPage page = client().getPage(invitationLink("deleted@example.com"));
        assertTrue(page.getUrl().toString().endsWith("/invitationDeleted.xhtml"));
    }

    @Test
    public void authorPlacesFieldsInPreviewAndTheInviteDialogOffersTheirRoles() throws Exception {
        User author = author("fields-author@example.com");
        String documentId = upload(author);
        WebClient browser = newWebClient();
        // The author's client runs JavaScript for the list and dialog pages, and ignores script
        // errors.
        browser.getOptions().setThrowExceptionOnScriptError(false);
        HtmlPage list = logIn(browser, "fields-author@example.com", "secret1");
        // Opens the invite dialog for the first list row and clicks preview. The redirect carries
        // redirectTo=documentList.xhtml, and the author's metadata is in field mode.
        list = ((HtmlPage) list.getElementById("listForm:items:0:invite").click());
        Page preview = list.getElementById("invitationForm:preview").click();
        assertTrue(preview.getUrl().toString(), preview.getUrl().toString().contains("redirectTo=documentList.xhtml"));
        assertTrue(get(browser, documentId + "/metadata").contains("\"fieldMode\":true"));

        // Adds two fields on page 0: a required SIGNATURE for role Buyer and a TEXT field for role
        // Seller.
        assertEquals(200, status(browser, HttpMethod.PUT, documentId, "{\"fields\":[{\"action\":\"ADD\",\"page\":0,"
                + "\"rectangle\":[100,100,300,160],\"role\":\"Buyer\",\"type\":\"SIGNATURE\",\"isRequired\":true},"
                + "{\"action\":\"ADD\",\"page\":0,\"rectangle\":[100,200,300,260],\"role\":\"Seller\",\"type\":\"TEXT\"}]}"));
        list = browser.getPage(baseUrl() + "/documentList.xhtml");
        // Returning to the list should reopen the invite dialog. The loop waits for background
        // scripts up to 50 × 200 ms = 10 s before the dialog and its Buyer role are checked.
        for (int i = 0; i < 50 && !list.getElementById("invitationDialog").isDisplayed(); i++) {
            browser.waitForBackgroundJavaScript(200);
        }
        assertTrue("dialog reopened", list.getElementById("invitationDialog").isDisplayed());
        assertTrue(list.getElementById("invitationForm:roleEmails").asNormalizedText().contains("Buyer"));

        // A signer invited for role Buyer sees that role and is not in field mode.
        invite(author, documentId, new SignatureRequestDto.SignerDto("buyer@example.com", "Buyer"));
        WebClient buyer = client();
        buyer.getPage(invitationLink("buyer@example.com"));
        String metadata = get(buyer, documentId + "/metadata");
        assertTrue(metadata, metadata.contains("\"role\":\"Buyer\"") && metadata.contains("\"fieldMode\":false"));

        // the buyer cannot fill the seller's field; the author can, and the role of the filled field stays
        String seller = "select f.externalId, f.status from DocumentField f where f.role.name = 'Seller'"
                + " and f.role.document.externalId = '" + documentId + "'";
        String fill = "{\"fields\":[{\"action\":\"FILL\",\"id\":\"" + ((Object[]) query(seller).get(0))[0] + "\"}]}";
        // The buyer's FILL still answers 200 but leaves the Seller field EMPTY. The author's
        // identical request sets it to FILLED.
        assertEquals(200, status(buyer, HttpMethod.PUT, documentId, fill));
        assertEquals("EMPTY", ((Object[]) query(seller).get(0))[1].toString());
        assertEquals(200, status(browser, HttpMethod.PUT, documentId, fill));
        assertEquals("FILLED", ((Object[]) query(seller).get(0))[1].toString());
        browser.close();
    }

    @Test
    public void signedDemoDocumentGoesIntoTheNewAccount() throws Exception {
        WebClient visitor = client();
        // A visitor with no account can read and sign the document addressed by the id demo.
        assertTrue(get(visitor, "demo/metadata").contains("pageSizes"));
        assertEquals(200, sign(visitor, "demo"));
        // Signing up in the same session with a form-encoded POST moves the signed demo into the
        // new account as its only document.
        WebRequest signUp = new WebRequest(new URL(baseUrl() + "/signUp"), HttpMethod.POST);
        signUp.setRequestBody("email=demo-signer%40example.com&password=secret1");
        signUp.setAdditionalHeader("Content-Type", "application/x-www-form-urlencoded");
        assertTrue(visitor.getPage(signUp).getUrl().toString().endsWith("/documentList.xhtml"));

        User user = new UserService().getUserByEmail("demo-signer@example.com");
        List<Document> documents = new DocumentService().getAllDocuments(user);
        assertEquals(1, documents.size());
        Page pdf = visitor.getPage(baseUrl() + "/api/internal/documents/" + documents.get(0).getExternalId());
        // The resource path of the demo file comes from the bundle key demo.file. The downloaded
        // copy must differ from those bytes because it now carries the signature.
        InputStream demo = getClass().getResourceAsStream(ResourceBundle.getBundle("com.tallara.online.messages").getString("demo.file"));
        assertFalse("signed copy", Arrays.equals(IOUtils.toByteArray(demo),
                IOUtils.toByteArray(pdf.getWebResponse().getContentAsStream())));
    }

    private static WebClient client() {
        // Signer clients run without JavaScript, so the tests call the API themselves. Failing
        // status codes are returned rather than thrown, so the tests can assert 403 or 404.
        WebClient client = new WebClient();
        client.getOptions().setJavaScriptEnabled(false);
        client.getOptions().setThrowExceptionOnFailingStatusCode(false);
        client.getOptions().setRedirectEnabled(true);
        return client;
    }

    /** signs up an author, logged in for this thread's service calls as in the author's request */
    private static User author(String email) {
        // The thread login is needed because upload, invite and the branding calls act as the
        // current user.
        User author = signUpUser(email, "secret1");
        UserData.saveInThread(new UserData());
        UserData.logIn(author);
        return author;
    }

    /**
     * Clears the thread login after each test so the next author starts without it.
     */
    @After
    public void leaveThread() {
        UserData.removeFromThread();
    }

    private static String upload(User author) throws Exception {
        // Builds a one-paragraph PDF with the text Contract in memory with iText. It is uploaded
        // as contract.pdf at the top level, which gives the mails their subject ending "contract"
        // and the completed PDFs their searched text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.lowagie.text.Document pdf = new com.lowagie.text.Document();
        PdfWriter.getInstance(pdf, out);
        pdf.open();
        pdf.add(new Paragraph("Contract"));
        pdf.close();
        return new DocumentService().saveUploadedDocument("contract.pdf", new ByteArrayInputStream(out.toByteArray()),
                out.size(), null, null, ListItemType.DOCUMENT, author).getExternalId();
    }

    /** invites as the invitation dialog does; @return the last invitation's id */
    private static String invite(User author, String documentId, SignatureRequestDto.SignerDto... signers) {
        SignatureRequestDto.DocumentDto document = new SignatureRequestDto.DocumentDto(documentId);
        document.setSubject("Please sign");
        document.setMessage("Please sign the contract.");
        for (SignatureRequestDto.SignerDto signer : signers) {
            document.addSigner(signer);
        }
        // With no signers the loop never runs and null is returned.
        String id = null;
        for (Invitation invitation : new InvitationService().inviteSignersForDocument(document,
                author, baseUrl(), ResourceBundle.getBundle("com.tallara.online.messages"))) {
            id = invitation.getExternalId();
        }
        return id;
    }

    private static String invitationLink(String signer) throws Exception {
        // The link is taken from the first body part of the newest mail to the signer, since the
        // empty subject prefix matches any subject. Both ids must consist of word characters and
        // hyphens.
        Matcher link = Pattern.compile("http://\\S+/showDocument\\?documentId=[\\w-]+&invitationId=[\\w-]+")
                .matcher((String) ((Multipart) mail(signer, "").getContent()).getBodyPart(0).getContent());
        assertTrue(link.find());
        return link.group();
    }

    /** @return the newest e-mail to the address whose subject starts so, waiting up to 20 s for it; null if none */
    private static MimeMessage mail(String to, String subject) throws Exception {
        // 100 polls with 200 ms sleeps give the 20 s limit.
        for (int i = 0; i < 100; i++) {
            MimeMessage found = sent(to, subject);
            if (found != null) {
                return found;
            }
            Thread.sleep(200);
        }
        return null;
    }

    private static MimeMessage sent(String to, String subject) throws Exception {
        MimeMessage found = null;
        // getReceivedMessagesForDomain is given the full address. Each later match overwrites an
        // earlier one, so the last match in received order wins.
        for (MimeMessage message : greenMail().getReceivedMessagesForDomain(to)) {
            if (message.getSubject().startsWith(subject)) {
                found = message;
            }
        }
        return found;
    }

    private static InputStream attachment(MimeMessage message) throws Exception {
        Multipart parts = (Multipart) message.getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            // Returns the first part whose disposition is attachment, in any letter case. A null
            // disposition makes equalsIgnoreCase return false.
            if (Part.ATTACHMENT.equalsIgnoreCase(parts.getBodyPart(i).getDisposition())) {
                return parts.getBodyPart(i).getInputStream();
            }
        }
        throw new AssertionError("no attachment");
    }

    private static String text(InputStream pdf) throws Exception {
        // The PDDocument is closed in finally, so it is released even when text extraction throws.
        PDDocument document = PDDocument.load(pdf);
        try {
            return new PDFTextStripper().getText(document);
        } finally {
            document.close();
        }
    }

    /**
     * The generic return lets callers take an HtmlPage after a wrong code and a plain Page after
     * the right code redirects to the sign client. The cast is unchecked, so a wrong type fails in
     * the caller.
     */
    private static <P extends Page> P enterCode(HtmlPage page, String code) throws Exception {
        ((HtmlInput) page.getHtmlElementById("enterAccessCodeForm:accessCode")).setValueAttribute(code);
        return page.getHtmlElementById("enterAccessCodeForm:verifyAccessCode").click();
    }

    /** signs as the sign client does: a typed signature stamped on the first page */
    private static int sign(WebClient client, String documentId) throws Exception {
        // The default kind is a typed TEXT signature with a fixed name.
        return sign(client, documentId, "\"text\":\"Sam Signer\",\"usedSignature\":\"TEXT\"");
    }

    /** signs as the sign client does: a signature of the kind given stamped on the first page */
    private static int sign(WebClient client, String documentId, String kind) throws Exception {
        // A blank, transparent 40x12 PNG is sent Base64-encoded as the image. The kind fragment is
        // spliced inside the signature object, so it must be JSON members without braces. Texts
        // and fields are sent as empty lists.
        BufferedImage image = new BufferedImage(40, 12, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return status(client, HttpMethod.PUT, documentId, "{\"signatures\":[{\"page\":0,\"rectangle\":[100,100,300,160],"
                + kind + ",\"image\":\""
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}],\"texts\":[],\"fields\":[]}");
    }

    private static String get(WebClient client, String path) throws Exception {
        // The path is relative to /api/internal/documents/; for example, documentId + "/metadata"
        // gives the metadata call.
        return client.getPage(baseUrl() + "/api/internal/documents/" + path).getWebResponse().getContentAsString();
    }

    private static int status(WebClient client, HttpMethod method, String path, String json) throws Exception {
        WebRequest request = new WebRequest(new URL(baseUrl() + "/api/internal/documents/" + path), method);
        if (json != null) {
            request.setAdditionalHeader("Content-Type", "application/json");
            request.setRequestBody(json);
        }
        // Redirects are turned off so a 302 is reported as such. The finally block turns them back
        // on because client() and the page calls rely on them.
        client.getOptions().setRedirectEnabled(false);
        try {
            return client.getPage(request).getWebResponse().getStatusCode();
        } finally {
            client.getOptions().setRedirectEnabled(true);
        }
    }
}
