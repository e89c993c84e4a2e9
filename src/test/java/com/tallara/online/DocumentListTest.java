/*
 * Drives the document and template list pages in HtmlUnit after preparing data directly. Services
 * are called as a logged-in user through as, and update runs JPQL that marks documents signed or
 * ends a trial. Uploads bypass the browser widget and post the partial Ajax multipart request it
 * sends. The answer is that partial response, checked for messages or for the new item's name.
 * Assertions read the normalized page text, bundle texts, the ids of list elements, and thumbnail
 * images fetched by their src.
 */
package com.tallara.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.FormEncodingType;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.util.KeyDataPair;
import com.gargoylesoftware.htmlunit.util.NameValuePair;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.ListItemType;
import com.tallara.online.domain.User;
import com.tallara.online.service.DocumentService;
import com.tallara.online.service.FolderService;
import com.tallara.online.service.TemplateService;
import com.tallara.online.service.UserData;
import com.tallara.online.utils.DigiProperties;
import com.tallara.online.utils.JpaUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Issue 8: the document list (filters, search, folders, rename, delete), uploads and their refusals, templates and
 * template links, through the running app.
 */
public class DocumentListTest extends WebAppTestBase {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.tallara.online.messages");

    /**
     * me gets a copy of other's template to sign, plus an own document that the update marks
     * SIGNED. The list shows each with its status label, each filter shows one of them, and the
     * search narrows the list by text.
     */
    @Test
    public void listFiltersSearchFoldersRenameAndDelete() throws Exception {
        User me = signUpUser("list-me@example.com", "secret1");
        User other = signUpUser("list-other@example.com", "secret1");
        // I am invited to sign a copy of the other's template; my own document is signed
        String template = as(other, () -> save("From other.pdf", ListItemType.TEMPLATE, other)).getExternalId();
        as(me, () -> new TemplateService().createDocumentAndInviteUser(template, me));
        as(me, () -> save("Mine.pdf", ListItemType.DOCUMENT, me));
        // Runs after both saves, so every document that me authors at this point becomes SIGNED.
        // The list below expects Mine as signed and From other as waiting for me.
        update("UPDATE Document d SET d.status = com.tallara.online.domain.DocumentStatus.SIGNED WHERE d.author.id = " + me.getId());
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = logIn(webClient, "list-me@example.com", "secret1");
            // (?s) lets .* cross line breaks, and the order requires Mine with its label to come
            // before From other with its label.
            assertTrue(text(page), text(page).matches("(?s).*Mine\\s+" + msg("documentList.signedDocument") + ".*From other\\s+"
                    + msg("documentList.waitingForMeDocument") + ".*"));
            page = click(page, "listForm:filterWaitingForMe");
            assertTrue(text(page).contains("From other") && !text(page).contains("Mine"));
            page = click(page, "listForm:filterSigned");
            assertTrue(!text(page).contains("From other") && text(page).contains("Mine"));
            page = click(page, "listForm:filterAll");
            page.<HtmlInput>getHtmlElementById("listForm:search").type("from");
            // Stops as soon as Mine is gone, after at most 50 waits of 200 ms.
            for (int i = 0; i < 50 && text(page).contains("Mine"); i++) {
                webClient.waitForBackgroundJavaScript(200); // the search is sent 300 ms after the last key
            }
            assertTrue(text(page), text(page).contains("From other") && !text(page).contains("Mine"));
            page.<HtmlInput>getHtmlElementById("listForm:search").setValueAttribute("");

            page = webClient.getPage(baseUrl() + "/documentList.xhtml");
            // the in-place editor's save button (it fades in, too slowly for HtmlUnit's click) calls its widget's save
            HtmlInput name = page.getFirstByXPath("//input[contains(@id,':name') and @value='Mine']");
            name.setValueAttribute("Renamed mine");
            page.executeJavaScript("PF('" + name.<HtmlElement>getFirstByXPath("../..").getAttribute("data-widget") + "').save()");
            // Reloading proves the new name was stored, not just shown on the page.
            page = webClient.getPage(baseUrl() + "/documentList.xhtml");
            assertTrue(text(page), text(page).contains("Renamed mine") && !text(page).contains("Mine"));

            webClient.waitForBackgroundJavaScript(2000); // jQuery runs the widgets' ready handlers on a timer
            page = click(page, "listForm:createFolder");
            page.<HtmlInput>getHtmlElementById("createFolderForm:folderName").setValueAttribute("Archive");
            page = click(page, "createFolderForm:create");
            // The new folder is item 0, ahead of the documents.
            page = click(page, "listForm:items:0:openFolder");
            assertEquals("Archive", page.getElementById("listForm:folderName").getTextContent());
            assertTrue(text(page).contains(msg("list.empty")));
            page = click(page, "listForm:goUp");
            assertTrue(text(page).contains("Renamed mine"));

            // The folder delete asks for confirmation in its own dialog; the document delete uses
            // the PrimeFaces confirm dialog's yes button.
            page = click(page, "listForm:items:0:deleteFolder");
            assertTrue(text(page).contains(msg("list.deleteFolder.confirm")));
            page = click(page, "deleteFolderForm:delete");
            page = page.<HtmlElement>getFirstByXPath("//tr[contains(.,'Renamed mine')]//a[contains(@id,'deleteDocument')]").click();
            page = page.<HtmlElement>getFirstByXPath("//button[contains(@class,'ui-confirmdialog-yes')]").click();
            page = webClient.getPage(baseUrl() + "/documentList.xhtml");
            // Both are gone after a fresh load, while the invited copy remains.
            assertFalse(text(page).contains("Archive") || text(page).contains("Renamed mine"));
            assertTrue(text(page).contains("From other"));
        }
    }

    /**
     * A folder made beforehand is opened, so the uploads land in it. Four kinds are posted, and
     * the .txt result depends on the office installation.
     */
    @Test
    public void uploadsOfEachKindBecomeDocumentsInTheCurrentFolderWithTheirImage() throws Exception {
        User user = signUpUser("list-upload@example.com", "secret1");
        as(user, () -> new FolderService().createFolder("Uploads", null, ListItemType.DOCUMENT, user));
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = click(logIn(webClient, "list-upload@example.com", "secret1"), "listForm:items:0:openFolder");
            // office files go through LibreOffice: without it (-Doffice.home=/nonexistent) the upload shows its error
            boolean office = new File(System.getProperty("office.home", "/usr/lib/libreoffice")).isDirectory();
            String[] files = {"contract.pdf", "photo.png", "scan.jpg", "notes.txt"};
            for (String file : files) {
                String response = upload(page, "documentList.xhtml", file, content(file));
                // Success shows as the base name between > and < in the partial response, for
                // example >contract<. A .txt without the office suite must show the general error
                // instead.
                assertTrue(response, file.endsWith(".txt") && !office ? response.contains(msg("upload.generalError"))
                        : response.contains(">" + file.substring(0, file.indexOf('.')) + "<"));
            }
            // a new view opens in the current folder (kept in the session): newest first, each with its image
            page = webClient.getPage(baseUrl() + "/documentList.xhtml");
            assertEquals("Uploads", page.getElementById("listForm:folderName").getTextContent());
            // Newest first: notes (when converted), then scan, photo and contract, the reverse of
            // upload order.
            assertTrue(text(page), text(page).matches("(?s).*" + (office ? "notes.*" : "") + "scan.*photo.*contract.*"));
            // Each thumbnail src is fetched relative to the app root and must decode as an image.
            for (Object img : page.getByXPath("//img[@class='thumbnail']/@src")) {
                Page image = webClient.getPage(baseUrl() + "/" + ((org.w3c.dom.Attr) img).getValue());
                assertNotNull(ImageIO.read(image.getWebResponse().getContentAsStream()));
            }
            // One thumbnail per accepted upload: 4 with the office suite, 3 without.
            assertEquals(office ? 4 : 3, page.getByXPath("//img[@class='thumbnail']").size());
            // At the root, the uploads made in the folder are not listed.
            assertFalse(text(click(page, "listForm:goUp")).contains("contract"));
        }
    }

    /**
     * trialTill is set an hour back, so the user is FREE. Refusals for an office file, a broken
     * image, an unknown extension and an oversized file are checked, then the upload count limit
     * and the template page.
     */
    @Test
    public void uploadRefusalsShowTheirMessages() throws Exception {
        User user = signUpUser("list-free@example.com", "secret1");
        update("UPDATE User u SET u.trialTill = :past WHERE u.id = " + user.getId());
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = logIn(webClient, "list-free@example.com", "secret1");
            // Ten zero bytes are neither a readable .docx nor a readable .png, so both give the
            // general error.
            assertTrue(upload(page, "documentList.xhtml", "letter.docx", new byte[10]).contains(msg("upload.generalError")));
            assertTrue(upload(page, "documentList.xhtml", "broken.png", new byte[10]).contains(msg("upload.generalError")));
            assertTrue(upload(page, "documentList.xhtml", "data.xyz", new byte[10]).contains(msg("upload.invalidFileType")));
            // The PDF is padded with zeros to 30 * 1024 * 1024 + 1 = 31457281 bytes and is refused
            // for its size.
            byte[] big = Arrays.copyOf(content("big.pdf"), 30 * 1024 * 1024 + 1);
            assertTrue(upload(page, "documentList.xhtml", "big.pdf", big).contains(msg("upload.invalidFileSize")));
            // none of the refused ones counts: a FREE user may upload free.max.upload.count documents, then no more
            for (int i = 0; i < DigiProperties.getFreeMaxUploadCount(); i++) {
                // An accepted upload answers with an empty msgs:[] list.
                assertTrue(upload(page, "documentList.xhtml", "a.pdf", content("a.pdf")).contains("msgs:[]"));
            }
            // One upload past the limit is refused with the maximum-number message.
            String response = upload(page, "documentList.xhtml", "a.pdf", content("a.pdf"));
            assertTrue(response, response.contains(msg("upload.maxDocumentNumberExceeded")));
            page = webClient.getPage(baseUrl() + "/templateList.xhtml");
            // On the template list, the upload is refused with the pro-feature text.
            assertTrue(upload(page, "templateList.xhtml", "a.pdf", content("a.pdf")).contains(msg("common.proFeature")));
        }
    }

    /**
     * The author, still in trial, uploads a template and reads its link. A guest client with no
     * session follows the link and is redirected to the sign page of a new document. The author's
     * list shows that document as waiting for others, with a guest address. After the trial ends,
     * the same link answers with a refusal.
     */
    @Test
    public void templateLinkSignsUpAGuestOnACopyWhileTheAuthorIsProOrInTrial() throws Exception {
        User author = signUpUser("list-template@example.com", "secret1");
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = logIn(webClient, "list-template@example.com", "secret1");
            page = webClient.getPage(baseUrl() + "/templateList.xhtml");
            upload(page, "templateList.xhtml", "offer.pdf", content("offer.pdf"));
            page = webClient.getPage(baseUrl() + "/templateList.xhtml");
            assertTrue(text(page).contains("offer"));
            // items:0 is the only template, offer.
            page = click(page, "listForm:items:0:link");
            String link = page.getElementById("templateLink").getAttribute("href");
            assertTrue(link, link.startsWith(baseUrl() + "/showTemplate?linkId="));

            try (WebClient guest = newWebClient()) {
                // Redirects are off, so the 302 and its Location can be read directly.
                guest.getOptions().setRedirectEnabled(false);
                WebResponse response = guest.loadWebResponse(new WebRequest(new URL(link)));
                assertEquals(302, response.getStatusCode());
                assertTrue(response.getResponseHeaderValue("Location"),
                        response.getResponseHeaderValue("Location").contains("sign/sign.html#/document/"));
            }
            page = click((HtmlPage) webClient.getPage(baseUrl() + "/documentList.xhtml"), "listForm:filterWaitingForOthers");
            // .*@guest.* expects the guest signer to show with an address containing @guest.
            assertTrue(text(page).matches("(?s).*offer\\s+" + msg("documentList.waitingForOthersDocument") + ".*@guest.*"));

            update("UPDATE User u SET u.trialTill = :past WHERE u.id = " + author.getId());
            // After the update the author is neither PRO nor in trial, so the link answers with
            // the refusal text.
            String refusal = webClient.loadWebResponse(new WebRequest(new URL(link))).getContentAsString();
            assertTrue(refusal, refusal.contains("not an upgraded user"));
        }
    }

    /** Posts the file as p:fileUpload (mode advanced, primefaces.UPLOADER native) does: returns the partial response. */
    private static String upload(HtmlPage page, String view, String fileName, byte[] data) throws Exception {
        // The POST goes to the view URL itself. The Faces-Request header marks it as a partial
        // Ajax request, and the answer is returned as text.
        WebRequest request = new WebRequest(new URL(baseUrl() + "/" + view), HttpMethod.POST);
        request.setEncodingType(FormEncodingType.MULTIPART);
        request.setAdditionalHeader("Faces-Request", "partial/ajax");
        // The File only supplies the name; setData gives the bytes, so no such file needs to
        // exist.
        KeyDataPair file = new KeyDataPair("uploadForm:upload", new File(fileName), fileName, "application/octet-stream", "UTF-8");
        file.setData(data);
        // ViewState is copied from the given page, so the upload runs in that page's view. The
        // render parameter asks for listForm in the answer.
        request.setRequestParameters(Arrays.asList(new NameValuePair("uploadForm", "uploadForm"),
                new NameValuePair("javax.faces.ViewState", page.getElementsByName("javax.faces.ViewState").get(0).getAttribute("value")),
                new NameValuePair("javax.faces.partial.ajax", "true"), new NameValuePair("javax.faces.source", "uploadForm:upload"),
                new NameValuePair("javax.faces.partial.execute", "uploadForm:upload"),
                new NameValuePair("javax.faces.partial.render", "listForm"), file));
        return page.getWebClient().loadWebResponse(request).getContentAsString();
    }

    private static byte[] content(String fileName) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The type is everything after the first dot, so a.pdf gives pdf. Any type but pdf and txt
        // gets an 80x40 image, encoded as PNG for png and JPEG otherwise.
        String type = fileName.substring(fileName.indexOf('.') + 1);
        if ("pdf".equals(type)) {
            com.itextpdf.text.Document pdf = new com.itextpdf.text.Document();
            PdfWriter.getInstance(pdf, out);
            pdf.open();
            pdf.add(new Paragraph("Page of " + fileName));
            pdf.close();
        } else if ("txt".equals(type)) {
            out.write(("Text of " + fileName).getBytes("UTF-8"));
        } else {
            ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png".equals(type) ? "png" : "jpeg", out);
        }
        return out.toByteArray();
    }

    private static Document save(String fileName, ListItemType type, User user) throws Exception {
        // Every saved item has the content of a.pdf whatever its name; the two nulls and the type
        // go straight to the service.
        byte[] pdf = content("a.pdf");
        return new DocumentService().saveUploadedDocument(fileName, new ByteArrayInputStream(pdf), pdf.length, null, null, type, user);
    }

    /** Calls a service as the user logged in on this thread (the entities record who made them). */
    private static <T> T as(User user, Callable<T> call) throws Exception {
        // A fresh UserData is put on the thread before logIn. It is removed in finally, so later
        // code on this thread runs with no user.
        UserData.saveInThread(new UserData());
        UserData.logIn(user);
        try {
            return call.call();
        } finally {
            UserData.removeFromThread();
        }
    }

    private static HtmlPage click(HtmlPage page, String id) throws Exception {
        return page.<HtmlElement>getHtmlElementById(id).click();
    }

    private static String text(HtmlPage page) {
        return page.asNormalizedText();
    }

    private static String msg(String key) {
        // MessageFormat with no arguments turns doubled single quotes into one, as a formatted
        // message shows them; placeholders stay as written.
        return MessageFormat.format(BUNDLE.getString(key), (Object[]) null);
    }

    /** Runs a JPQL update; :past, where used, is an hour ago. */
    private static void update(String jpql) {
        // Each update runs in its own entity manager and transaction, and the manager is closed
        // even when the update throws.
        EntityManager em = JpaUtils.createEntityManager();
        try {
            em.getTransaction().begin();
            javax.persistence.Query query = em.createQuery(jpql);
            if (jpql.contains(":past")) {
                // 3600 * 1000L is one hour in milliseconds; the L keeps the product in long.
                query.setParameter("past", new Date(System.currentTimeMillis() - 3600 * 1000L));
            }
            query.executeUpdate();
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }
}
