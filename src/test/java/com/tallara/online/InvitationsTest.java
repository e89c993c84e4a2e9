/*
 * Drives the running web app through HtmlUnit to check the invitation dialog, the send-by-e-mail
 * dialog with its saved e-mails, resending and deleting invitations, and the audit dialog. Each
 * test first creates its author and data with direct service calls on the test thread (author,
 * upload, addBuyerAndSeller, invite). It then logs a WebClient in as that author and clicks
 * through the list pages, and the page helpers wait for background JavaScript after every load or
 * click. Sent mail is read from GreenMail by polling, and links in mail bodies yield the
 * document's external id. Expected texts are built from the messages bundle with MessageFormat.
 */
package com.tallara.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlCheckBoxInput;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;
import com.gargoylesoftware.htmlunit.html.HtmlTextArea;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.tallara.online.domain.BrandingConfig;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.DocumentFieldType;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.User;
import com.tallara.online.dto.DocumentFieldDto;
import com.tallara.online.dto.SignatureRequestDto;
import com.tallara.online.service.DocumentFieldsService;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.InvitationService;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 10: the invitation, saved e-mail, send-by-e-mail and audit dialogs of the lists, through the running app.
 */
public class InvitationsTest extends WebAppTestBase {

    /**
     * The messages bundle builds expected page and mail texts, and invite also passes it to
     * InvitationService.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.tallara.online.messages");
    /**
     * Group 1 captures the document's external id, and an invitation id must follow it; for
     * example "/showDocument?documentId=ab-12&invitationId=cd-34" gives group(1) "ab-12".
     */
    private static final Pattern LINK = Pattern.compile("/showDocument\\?documentId=([-0-9a-f]+)&invitationId=[-0-9a-f]+");

    @Test
    public void inviteSignersMailsEachTheLinkAndListsThem() throws Exception {
        // author() also logs the user in on the test thread, which the service calls in upload run
        // under.
        Document document = upload(author("inv-author@example.com"), "invite.pdf", ListItemType.DOCUMENT);
        try (WebClient webClient = logInAs("inv-author@example.com")) {
            HtmlPage page = click(open(webClient, "/documentList.xhtml"), "invite", "invite");
            type(page, "invitationForm:textAreaEmails", "inv-one@example.com,\nInv-Two@Example.com");
            page = click(page, "invitationForm:send");

            for (String signer : Arrays.asList("inv-one@example.com", "inv-two@example.com")) {
                // awaitMail returns the first received message addressed to this signer, so each
                // signer must get a mail of their own.
                Matcher link = LINK.matcher(GreenMailUtil.getBody(awaitMail(signer)));
                assertTrue(link.find());
                // A plain document is not copied, so the link must name the uploaded document
                // itself.
                assertEquals(document.getExternalId(), link.group(1));
                // The page after sending shows the list again, and the row of "invite" must name
                // every invited signer; the whole page text is the failure message.
                assertTrue(page.asNormalizedText(), row(page, "invite").asNormalizedText().contains(signer));
            }
        }
    }

    @Test
    public void emptyOrMalformedAddressesShowTheValidatorMessage() throws Exception {
        upload(author("inv-valid@example.com"), "valid.pdf", ListItemType.DOCUMENT);
        try (WebClient webClient = logInAs("inv-valid@example.com")) {
            HtmlPage page = click(open(webClient, "/documentList.xhtml"), "valid", "invite");
            // With nothing typed, sending must show the required message.
            assertError(click(page, "invitationForm:send"), "invitation.emails.requiredMessage");
            type(page, "invitationForm:textAreaEmails", "inv-ok@example.com; inv-bad@@example");
            // The validator message must be formatted with the malformed address as its argument,
            // even though a valid address precedes it.
            assertError(click(page, "invitationForm:send"), "invitation.emails.validatorMessage", "inv-bad@@example");

            // The send dialog is opened from the same row on the current page; its fields carry
            // the sendDocument: prefix.
            page = click(page, "valid", "send");
            // A single space must count as empty and give the required message, not the validator
            // message.
            type(page, "sendDocument:sendEmailForm:emails", " ");
            assertError(click(page, "sendDocument:sendEmailForm:send"), "invitation.emails.requiredMessage");
            // An address whose domain has no dot must be rejected.
            type(page, "sendDocument:sendEmailForm:emails", "inv-nodomain@example");
            assertError(click(page, "sendDocument:sendEmailForm:send"), "invitation.emails.validatorMessage", "inv-nodomain@example");
        }
    }

    @Test
    public void rolesGetOneAddressEachAndInvitedRolesLeaveTheDialog() throws Exception {
        User author = author("inv-roles@example.com");
        Document document = upload(author, "roles.pdf", ListItemType.DOCUMENT);
        // With signature fields for two roles, the dialog asks for one address per role instead of
        // a free list.
        addBuyerAndSeller(document, author);
        try (WebClient webClient = logInAs("inv-roles@example.com")) {
            HtmlPage page = click(open(webClient, "/documentList.xhtml"), "roles", "invite");
            assertError(click(page, "invitationForm:send"), "invitation.emails.requiredMessage");
            // Only the first role input is filled; the check below expects this to be the Buyer's.
            page.<HtmlInput>getFirstByXPath("//*[@id='invitationForm:roleEmails']//input[@type='text']")
                    .setValueAttribute("inv-buyer@example.com");
            page = click(page, "invitationForm:send");
            // Waiting for the mail ensures the invitation is stored before the dialog is opened
            // again.
            awaitMail("inv-buyer@example.com");

            page = click(page, "roles", "invite");
            String roles = page.getHtmlElementById("invitationForm:roleEmails").asNormalizedText();
            // An invited role must leave the dialog while the role not yet invited stays.
            assertTrue(roles, roles.contains("Seller") && !roles.contains("Buyer"));
        }
    }

    @Test
    public void templateWithSeparateCopyGivesEachSignerADocumentOfItsOwn() throws Exception {
        User author = author("inv-template@example.com");
        Document template = upload(author, "offer.pdf", ListItemType.TEMPLATE);
        // row() matches the exact span text, so the rows "offer" and "roles offer" never match
        // each other.
        addBuyerAndSeller(upload(author, "roles offer.pdf", ListItemType.TEMPLATE), author);
        try (WebClient webClient = logInAs("inv-template@example.com")) {
            HtmlPage page = click(open(webClient, "/templateList.xhtml"), "offer", "invite");
            type(page, "invitationForm:textAreaEmails", "inv-copy1@example.com inv-copy2@example.com");
            // The checkbox is set on its underlying input element, whose id ends in "_input".
            page.<HtmlCheckBoxInput>getHtmlElementById("invitationForm:sendSeparateCopy_input").setChecked(true);
            click(page, "invitationForm:send");

            Matcher first = LINK.matcher(GreenMailUtil.getBody(awaitMail("inv-copy1@example.com")));
            Matcher second = LINK.matcher(GreenMailUtil.getBody(awaitMail("inv-copy2@example.com")));
            assertTrue(first.find() && second.find());
            // Three distinct ids mean each signer got a separate copy and neither was invited on
            // the template itself; if one copy were shared, the set would hold 2.
            assertEquals(3, new java.util.HashSet<>(Arrays.asList(template.getExternalId(), first.group(1), second.group(1))).size());

            // with roles: each role's signer is invited on a copy of their own only
            page = click(open(webClient, "/templateList.xhtml"), "roles offer", "invite");
            // The role inputs come back in page order, one per role.
            List<HtmlInput> roles = page.getByXPath("//*[@id='invitationForm:roleEmails']//input[@type='text']");
            roles.get(0).setValueAttribute("inv-copy-role1@example.com");
            roles.get(1).setValueAttribute("inv-copy-role2@example.com");
            page.<HtmlCheckBoxInput>getHtmlElementById("invitationForm:sendSeparateCopy_input").setChecked(true);
            click(page, "invitationForm:send");
            // The query reads the stored invitations of both role signers through the base class.
            List<?> invited = query("select i.document.externalId from Invitation i where i.signer.email like 'inv-copy-role%'");
            assertEquals(2, new java.util.HashSet<>(invited).size());
            // Two invitations on two distinct documents: one copy per role signer; a shared copy
            // would leave the set size at 1.
            assertEquals(2, invited.size());
        }
    }

    @Test
    public void resendAndDeleteAnInvitationAndTheAuditDialogListsThem() throws Exception {
        // The first invitation is created by the service, not through the dialog.
        invite(upload(author("inv-resend@example.com"), "resend.pdf", ListItemType.DOCUMENT), "inv-late@example.com");
        awaitMail("inv-late@example.com");
        // After the purge, awaitMail can only find the reminder and not the first invitation.
        greenMail().purgeEmailFromAllMailboxes();
        try (WebClient webClient = logInAs("inv-resend@example.com")) {
            // The row's resend action opens a dialog, whose send button is clicked next.
            HtmlPage page = click(click(open(webClient, "/documentList.xhtml"), "resend", "resend"),
                    "resendInvitationForm:send");
            MimeMessage reminder = awaitMail("inv-late@example.com");
            // The reminder subject is formatted with the author's address as its argument.
            assertEquals(MessageFormat.format(BUNDLE.getString("email.resendInvitation.subject"), "inv-resend@example.com"),
                    reminder.getSubject());
            assertTrue(LINK.matcher(GreenMailUtil.getBody(reminder)).find());

            page = click(page, "resend", "deleteInvitation");
            // The delete is confirmed through the yes button of the confirmation dialog.
            page = page.<HtmlElement>getFirstByXPath("//button[contains(@class, 'ui-confirmdialog-yes')]").click();
            assertTrue(!row(page, "resend").asNormalizedText().contains("inv-late@example.com"));

            String audit = click(page, "resend", "audit").getHtmlElementById("auditDialog").asNormalizedText();
            for (String event : Arrays.asList("RESEND_INVITATION", "DELETE_INVITATION")) {
                // Event labels are looked up as "documentAudit.AuditEventType." plus the event
                // name, for example "documentAudit.AuditEventType.RESEND_INVITATION".
                assertTrue(audit, audit.contains(BUNDLE.getString("documentAudit.AuditEventType." + event)));
            }
        }
    }

    @Test
    public void savedEmailIsAddedUniqueChosenByDefaultAndDeleted() throws Exception {
        User author = author("inv-saved@example.com");
        upload(author, "saved.pdf", ListItemType.DOCUMENT);
        try (WebClient webClient = logInAs("inv-saved@example.com")) {
            HtmlPage page = click(open(webClient, "/documentList.xhtml"), "saved", "send");
            // The subject contains the document name "saved", so the same saved e-mail can later
            // be checked against another document.
            page.<HtmlInput>getHtmlElementById("sendDocument:sendEmailForm:subject").setValueAttribute("Please read saved now");
            saveEmailAs(page, "sendDocument:sendEmailForm:saveEmail", "Mine");
            // "MINE" differs from "Mine" only in case and must be refused with the unique message,
            // so names are compared without regard to case.
            page = saveEmailAs(page, "sendDocument:sendEmailForm:saveEmail", "MINE");
            assertTrue(page.getHtmlElementById("savedEmailDialog:savedEmailForm").asNormalizedText()
                    .contains(BUNDLE.getString("savedEmail.dialog.uniqueMessage")));
        }
        try (WebClient webClient = logInAs("inv-saved@example.com")) {
            // a new session: the default saved e-mail comes from the database, the document name put back
            upload(author, "other.pdf", ListItemType.DOCUMENT);
            HtmlPage page = click(open(webClient, "/documentList.xhtml"), "other", "send");
            HtmlSelect choice = page.getHtmlElementById("sendDocument:sendEmailForm:savedEmails");
            // The default saved e-mail must be preselected in the new session.
            assertEquals("Mine", choice.getSelectedOptions().get(0).getText());
            assertEquals("Please read other now", subject(page));

            page = choice.setSelectedAttribute(choice.getOptionByText(BUNDLE.getString("savedEmail.standard")), true);
            // The standard e-mail's subject is the bundle's subject formatted with the document
            // name, here "other".
            assertEquals(MessageFormat.format(BUNDLE.getString("email.sendDocument.subject"), "other"), subject(page));
            assertTrue("the standard e-mail cannot be deleted", page.getHtmlElementById("sendDocument:sendEmailForm:deleteEmail")
                    .getAttribute("class").contains("ui-state-disabled"));
            // The select is looked up again because choosing an option gave a new page.
            choice = page.getHtmlElementById("sendDocument:sendEmailForm:savedEmails");
            page = click(choice.setSelectedAttribute(choice.getOptionByText("Mine"), true), "sendDocument:sendEmailForm:deleteEmail");
            // Once "Mine" is deleted, only the standard option is left.
            assertEquals(1, page.<HtmlSelect>getHtmlElementById("sendDocument:sendEmailForm:savedEmails").getOptionSize());
        }
    }

    @Test
    public void sendDocumentAttachesThePdfWithTheAuditTrailUnlessBrandingTurnsItOff() throws Exception {
        User author = author("inv-send@example.com");
        invite(upload(author, "sent.pdf", ListItemType.DOCUMENT), "inv-sent-signer@example.com");
        try (WebClient webClient = logInAs("inv-send@example.com")) {
            // The upload has one page, so a count of 2 means the audit trail added exactly one
            // page.
            assertEquals(2, sendAndCountPages(webClient, "inv-trail@example.com"));

            // The branding is changed by the service while the web session stays open, and the
            // next send must pick up the new setting.
            UserService userService = new UserService();
            BrandingConfig branding = userService.getOrCreateBrandingConfig(author);
            branding.setAddAuditTrail(false);
            userService.saveBrandingConfig(author, branding);
            // Without the audit trail, only the uploaded page is attached.
            assertEquals(1, sendAndCountPages(webClient, "inv-notrail@example.com"));
        }
    }

    /**
     * Sends "sent" to the recipient and counts the pages of the part named "sent.pdf", skipping
     * other parts. Mail is not purged between calls, so each call needs its own recipient;
     * otherwise awaitMail would return an earlier message.
     */
    private static int sendAndCountPages(WebClient webClient, String recipient) throws Exception {
        HtmlPage page = click(open(webClient, "/documentList.xhtml"), "sent", "send");
        type(page, "sendDocument:sendEmailForm:emails", recipient);
        click(page, "sendDocument:sendEmailForm:send");
        // The cast requires the mail to be multipart; a plain message would throw
        // ClassCastException.
        Multipart parts = (Multipart) awaitMail(recipient).getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            Part part = parts.getBodyPart(i);
            if ("sent.pdf".equals(part.getFileName())) {
                return new PdfReader(part.getInputStream()).getNumberOfPages();
            }
        }
        throw new AssertionError("no PDF attached");
    }

    /** @return a new user, logged in on the test's thread for the test's own service calls */
    private static User author(String email) {
        // Every user gets the password "secret1", which logInAs relies on.
        User user = signUpUser(email, "secret1");
        // A second call in one test replaces the thread's UserData, so the latest author is the
        // one logged in for later service calls.
        UserData.saveInThread(new UserData());
        UserData.logIn(user);
        return user;
    }

    @After
    public void leaveThread() {
        // Without this, the next test run on the same thread would start with the last author
        // still logged in.
        UserData.removeFromThread();
    }

    private static WebClient logInAs(String email) throws Exception {
        WebClient webClient = newWebClient();
        logIn(webClient, email, "secret1");
        return webClient;
    }

    /** @return the document saved for the user as UploadDocumentBean saves an upload, a one-page PDF made here */
    private static Document upload(User user, String fileName, ListItemType type) throws Exception {
        // The PDF is built in memory and has one page with a single paragraph.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        com.lowagie.text.Document text = new com.lowagie.text.Document();
        PdfWriter.getInstance(text, pdf);
        text.open();
        text.add(new Paragraph("Agreement " + fileName));
        // Closing the document before toByteArray makes the writer finish the file, so the bytes
        // hold a complete PDF.
        text.close();
        // The length is the byte count of the finished PDF.
        return new DocumentService().saveUploadedDocument(fileName, new ByteArrayInputStream(pdf.toByteArray()),
                pdf.size(), null, null, type, user);
    }

    /** places a signature field for the role Buyer and one for Seller, as the author does in the preview */
    private static void addBuyerAndSeller(Document document, User author) {
        // Both fields are on page 1, with Buyer added before Seller.
        new DocumentFieldsService().addDocumentFields(Arrays.asList(
                new DocumentFieldDto(1, new Integer[] {50, 50, 200, 100}, "Buyer", DocumentFieldType.SIGNATURE, null, null, true),
                new DocumentFieldDto(1, new Integer[] {50, 150, 200, 200}, "Seller", DocumentFieldType.SIGNATURE, null, null, true)),
                document.getExternalId(), author);
    }

    private static void invite(Document document, String signer) {
        SignatureRequestDto.DocumentDto dto = new SignatureRequestDto.DocumentDto(document.getExternalId());
        dto.setSubject("Please sign");
        dto.addSigner(new SignatureRequestDto.SignerDto(signer));
        // baseUrl() is passed to the service, which uses it for the links in the invitation mail.
        new InvitationService().inviteSignersForDocument(dto, document.getAuthor(), baseUrl(), BUNDLE);
    }

    private static HtmlPage saveEmailAs(HtmlPage page, String saveLinkId, String name) throws Exception {
        page = click(page, saveLinkId);
        page.<HtmlInput>getHtmlElementById("savedEmailDialog:savedEmailForm:savedEmailName").setValueAttribute(name);
        // The default box is ticked on every save, so each saved e-mail is saved as the default.
        page.<HtmlCheckBoxInput>getHtmlElementById("savedEmailDialog:savedEmailForm:isDefault_input").setChecked(true);
        return click(page, "savedEmailDialog:savedEmailForm:save");
    }

    private static String subject(HtmlPage page) {
        return page.<HtmlInput>getHtmlElementById("sendDocument:sendEmailForm:subject").getValueAttribute();
    }

    private static HtmlPage open(WebClient webClient, String path) throws Exception {
        return settled(webClient.<HtmlPage>getPage(baseUrl() + path));
    }

    // jQuery runs the widget scripts ($(function(){...})) on timers: wait for them after each load and Ajax update
    private static HtmlPage settled(HtmlPage page) {
        // Waits for background jobs set to start within the next 200 ms.
        page.getWebClient().waitForBackgroundJavaScriptStartingBefore(200);
        return page;
    }

    private static HtmlElement row(HtmlPage page, String documentName) {
        // A row matches when any cell has a span whose normalized text equals the name exactly;
        // with no match the result is null.
        return page.getFirstByXPath("//tr[td//span[normalize-space(text())='" + documentName + "']]");
    }

    /** Clicks the link of the document's row whose id ends with ":" + action. */
    private static HtmlPage click(HtmlPage page, String documentName, String action) throws Exception {
        for (HtmlElement link : row(page, documentName).getElementsByTagName("a")) {
            // The colon keeps similar actions apart: for action "send", an id ending in ":send"
            // matches but one ending in ":resend" does not.
            if (link.getId().endsWith(":" + action)) {
                return settled(link.<HtmlPage>click());
            }
        }
        throw new AssertionError("no " + action + " for " + documentName);
    }

    private static HtmlPage click(HtmlPage page, String id) throws Exception {
        return settled(page.<HtmlElement>getHtmlElementById(id).<HtmlPage>click());
    }

    private static void type(HtmlPage page, String id, String text) {
        // The id must name a text area, or the cast fails.
        page.<HtmlTextArea>getHtmlElementById(id).setText(text);
    }

    private static void assertError(HtmlPage page, String key, Object... args) {
        String text = page.asNormalizedText();
        // The arguments fill the message's placeholders before the page text is searched.
        assertTrue(text, text.contains(MessageFormat.format(BUNDLE.getString(key), args)));
    }

    // e-mails are sent on a thread of their own
    private static MimeMessage awaitMail(String recipient) throws Exception {
        // At most 100 polls 100 ms apart, so about ten seconds before giving up.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage message : greenMail().getReceivedMessages()) {
                // The address is matched as a substring of all recipients, and the first matching
                // message in received order wins.
                if (Arrays.toString(message.getAllRecipients()).contains(recipient)) {
                    return message;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no e-mail to " + recipient);
    }
}
