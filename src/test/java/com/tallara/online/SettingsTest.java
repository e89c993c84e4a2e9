/*
 * Drives the settings dialog in a browser session with HtmlUnit and then checks what UserService
 * actually stored. Each test signs up its own user with password secret1, opens the dialog through
 * openSettings and works on one tab. The tabs covered are profile changes that need confirmation
 * with the current password, business branding with a logo upload, and the API key, mode and
 * callback URL. saveProfile and confirm split the two-step profile save into its steps. uploadLogo
 * posts the file upload as a hand-built Ajax request. After the browser work, the tests read the
 * database or fetch /applicationLogo to see what was kept.
 */
package com.tallara.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.FormEncodingType;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlTextArea;
import com.gargoylesoftware.htmlunit.util.KeyDataPair;
import com.gargoylesoftware.htmlunit.util.NameValuePair;
import com.tallara.online.domain.BrandingConfig;
import com.tallara.online.domain.User;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.PasswordUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class SettingsTest extends WebAppTestBase {

    @Test
    public void profileChangesEmailAndPasswordAfterConfirmation() throws Exception {
        // The new address below is typed with capitals. The header and the later lookup expect it
        // lower-cased, and the old address must no longer find any user.
        signUpUser("settings-profile@example.com", "secret1");
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = openSettings(webClient, "settings-profile@example.com");
            // Saving applies nothing yet. The page first asks for the current password, and only
            // the confirm click stores the changes.
            page = saveProfile(page, "Settings-Profile2@example.com", "newpass1");
            assertTrue(page.asNormalizedText().contains("Enter your current password"));
            input(page, "settingsConfirmationForm:currentPassword").type("secret1");
            page = click(page, "settingsConfirmationForm:confirm");
            assertTrue(page.asNormalizedText().contains("Your changes have been saved."));
            assertEquals("settings-profile2@example.com", page.getElementById("headerForm:userEmail").getTextContent());
        }
        User user = new UserService().getUserByEmail("settings-profile2@example.com");
        assertTrue(PasswordUtils.validatePassword("newpass1", user.getPasswordHash()));
        assertNull(new UserService().getUserByEmail("settings-profile@example.com"));
    }

    @Test
    public void profileShowsWhyAChangeIsRefused() throws Exception {
        signUpUser("settings-refused@example.com", "secret1");
        signUpUser("settings-taken@example.com", "secret1");
        try (WebClient webClient = newWebClient()) {
            // Four refusals in turn: an address without @, an address another user already owns, a
            // new password of five characters, and a wrong current password. Each must show its
            // own message after the confirmation step.
            HtmlPage page = openSettings(webClient, "settings-refused@example.com");
            assertTrue(confirm(saveProfile(page, "no-at-sign", ""), "secret1").contains("Please enter a valid e-mail address."));
            assertTrue(confirm(saveProfile(page, "settings-taken@example.com", ""), "secret1")
                    .contains("This e-mail address is already in use."));
            assertTrue(confirm(saveProfile(page, "settings-refused@example.com", "short"), "secret1")
                    .contains("The password must have at least 6 characters."));
            assertTrue(confirm(saveProfile(page, "settings-other@example.com", ""), "wrong")
                    .contains("The current password is not correct."));
        }
        // None of the refused saves may have changed anything. The old password still validates,
        // and the address tried with the wrong password was never stored.
        User user = new UserService().getUserByEmail("settings-refused@example.com");
        assertTrue(PasswordUtils.validatePassword("secret1", user.getPasswordHash()));
        assertNull(new UserService().getUserByEmail("settings-other@example.com"));
    }

    @Test
    public void businessSavesBrandingAndLogosServedByApplicationLogo() throws Exception {
        User user = signUpUser("settings-business@example.com", "secret1");
        byte[] logo = png();
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = openSettings(webClient, "settings-business@example.com");
            // Switches to the Business tab by its link text.
            page = ((HtmlElement) page.getFirstByXPath("//li/a[text()='Business']")).click();
            input(page, "settingsBusinessForm:emailFromField").type("Acme Signing");
            ((HtmlTextArea) page.getElementById("settingsBusinessForm:emailFooterText")).type("Acme footer");
            // Clicks the second inner div of the addAuditTrail and signatureDrawAccepted
            // components. The asserts below expect both settings to end up false, while typed
            // signatures stay accepted.
            page = ((HtmlElement) page.getFirstByXPath("//*[@id='settingsBusinessForm:addAuditTrail']/div[2]")).click();
            page = ((HtmlElement) page.getFirstByXPath("//*[@id='settingsBusinessForm:signatureDrawAccepted']/div[2]")).click();
            // The logo goes up as its own request in the same session before the save. It must
            // come back as the web logo and leave the e-mail logo unset.
            uploadLogo(webClient, page, logo);
            page = click(page, "settingsBusinessForm:save");
            assertTrue(page.asNormalizedText().contains("Your changes have been saved."));
        }
        BrandingConfig config = new UserService().getOrCreateBrandingConfig(user);
        assertEquals("Acme Signing", config.getEmailFromField());
        assertEquals("Acme footer", config.getEmailFooterText());
        assertFalse(config.getAddAuditTrail());
        assertFalse(config.isSignatureDrawAccepted());
        assertTrue(config.isSignatureTextAccepted());
        assertNull(config.getEmailLogo());

        // /applicationLogo picks a logo by branding id and type. Type web returns the uploaded
        // bytes. Type email, with no stored e-mail logo, and a request without a branding id both
        // return the bundled logo.png.
        String url = baseUrl() + "/applicationLogo?brandingId=" + config.getExternalId() + "&type=";
        byte[] appLogo = IOUtils.toByteArray(new File("src/main/webapp/resources/images/logo.png").toURI());
        assertArrayEquals(logo, IOUtils.toByteArray(new java.net.URL(url + "web")));
        assertArrayEquals(appLogo, IOUtils.toByteArray(new java.net.URL(url + "email")));
        assertArrayEquals(appLogo, IOUtils.toByteArray(new java.net.URL(baseUrl() + "/applicationLogo?type=web")));
    }

    @Test
    public void apiShowsKeyAndModeAndValidatesCallbackUrl() throws Exception {
        User user = signUpUser("settings-api@example.com", "secret1");
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = openSettings(webClient, "settings-api@example.com");
            page = ((HtmlElement) page.getFirstByXPath("//li/a[text()='API']")).click();
            // The key shown must equal the stored one. A new account is in TEST mode, and the page
            // offers a mailto link that asks to switch to PROD.
            assertEquals(new UserService().getOrCreateApiConfig(user).getKey(), page.getElementById("settingsApiForm:apiKey").getTextContent());
            assertEquals("TEST", page.getElementById("settingsApiForm:apiMode").getTextContent());
            assertTrue(page.getElementById("settingsApiForm:askForProd").getAttribute("href")
                    .startsWith("mailto:contact@tallara.example?subject=Please%20switch%20me%20to%20PROD"));
            // An ftp URL is refused with a message and leaves the stored callback URL null.
            input(page, "settingsApiForm:callbackUrl").type("ftp://example.com/hook");
            page = click(page, "settingsApiForm:save");
            assertTrue(page.asNormalizedText().contains("Please enter a valid URL"));
            assertNull(new UserService().getOrCreateApiConfig(user).getCallbackUrl());
            // setValueAttribute replaces the text typed earlier, whereas type would add to it.
            input(page, "settingsApiForm:callbackUrl").setValueAttribute(baseUrl() + "/testApiCallback");
            page = click(page, "settingsApiForm:save");
            assertTrue(page.asNormalizedText().contains("The callback URL has been changed."));
        }
        assertEquals(baseUrl() + "/testApiCallback", new UserService().getOrCreateApiConfig(user).getCallbackUrl());
    }

    /**
     * Logs in with the fixed password and clicks the header's settings button. The dialog must be
     * visible before the page is returned.
     */
    private static HtmlPage openSettings(WebClient webClient, String email) throws Exception {
        HtmlPage page = click(logIn(webClient, email, "secret1"), "headerForm:settings");
        assertTrue(page.getElementById("settingsDialog").isDisplayed());
        return page;
    }

    /**
     * setValueAttribute replaces whatever the fields held before. The refusal cases pass an empty
     * new password when they test something other than the password.
     */
    private static HtmlPage saveProfile(HtmlPage page, String email, String newPassword) throws Exception {
        input(page, "settingsForm:email").setValueAttribute(email);
        input(page, "settingsForm:newPassword").setValueAttribute(newPassword);
        return click(page, "settingsForm:save");
    }

    /**
     * Fails with "no confirmation step" when the save did not reach the password prompt. Otherwise
     * it returns the page text after confirming, so callers can look for the message.
     */
    private static String confirm(HtmlPage page, String currentPassword) throws Exception {
        HtmlInput password = input(page, "settingsConfirmationForm:currentPassword");
        assertNotNull("no confirmation step", password);
        password.setValueAttribute(currentPassword);
        return click(page, "settingsConfirmationForm:confirm").asNormalizedText();
    }

    /**
     * Returns null when no element has the id. The cast fails when the element is not an input.
     */
    private static HtmlInput input(HtmlPage page, String id) {
        return (HtmlInput) page.getElementById(id);
    }

    /**
     * Returns the page the click yields, which callers then treat as the current page.
     */
    private static HtmlPage click(HtmlPage page, String id) throws Exception {
        return ((HtmlElement) page.getElementById(id)).click();
    }

    // the Ajax upload of p:fileUpload as a browser sends it (HtmlUnit's own loops on the form reset after it)
    private static void uploadLogo(WebClient webClient, HtmlPage page, byte[] logo) throws Exception {
        // Written to a temporary file because KeyDataPair takes a File.
        File file = File.createTempFile("logo", ".png");
        Files.write(file.toPath(), logo);
        HtmlForm form = page.getFormByName("settingsLogoForm");
        // Posts a multipart JSF partial Ajax request to the form's action URL. The upload
        // component is named as both source and executed part, and the form's ViewState is passed
        // along so the server ties the post to this view.
        WebRequest request = new WebRequest(page.getFullyQualifiedUrl(form.getActionAttribute()), HttpMethod.POST);
        request.setEncodingType(FormEncodingType.MULTIPART);
        request.setAdditionalHeader("Faces-Request", "partial/ajax");
        request.setRequestParameters(Arrays.asList(new NameValuePair("javax.faces.partial.ajax", "true"),
                new NameValuePair("javax.faces.source", "settingsLogoForm:logo"),
                new NameValuePair("javax.faces.partial.execute", "settingsLogoForm:logo"),
                new NameValuePair("settingsLogoForm", "settingsLogoForm"),
                new NameValuePair("javax.faces.ViewState", form.getInputByName("javax.faces.ViewState").getValueAttribute()),
                new KeyDataPair("settingsLogoForm:logo", file, "logo.png", "image/png", "UTF-8")));
        // Only the status is checked; the Ajax response is not applied to the page.
        assertEquals(200, webClient.loadWebResponse(request).getStatusCode());
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black 8x4 RGB PNG built in memory, so the served bytes can be compared with
        // exactly what was sent.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
