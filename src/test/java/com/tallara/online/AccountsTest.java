/*
 * Drives the account pages with HtmlUnit against the running app. Each outcome is checked three
 * ways: by the path the client lands on, by localized texts from the messages bundle, and by mails
 * caught by GreenMail. Each test uses its own e-mail address, so server and mailbox state left by
 * other tests does not interfere. signUpUser, logIn, newWebClient, baseUrl and greenMail come from
 * WebAppTestBase. Mails are looked up by polling in awaitMail rather than by reading the mailbox
 * once.
 */
package com.tallara.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlCheckBoxInput;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.tallara.online.utils.DigiProperties;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Issue 7: sign up, log in, log out, reset password and the expired log-in view, through the running app.
 */
public class AccountsTest extends WebAppTestBase {

    /**
     * Expected texts are read from this bundle rather than written out, so a page must show
     * exactly the bundle's wording.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.tallara.online.messages");
    /**
     * Matches an absolute reset link whose token is hex digits and dashes. \S+ spans host, port
     * and context path, so the link is found wherever it stands in the mail body.
     */
    private static final Pattern RESET_LINK = Pattern.compile("http://\\S+/resetPassword\\.xhtml\\?token=[-0-9a-f]+");

    /**
     * After sign-up the user lands on the document list. The list shows the e-mail, the demo
     * document's file name and the trial days formatted from common.proDaysLeft. The contact
     * address also gets a notice saying "Subscribe: true", because signUp ticks the subscribe box.
     */
    @Test
    public void signUpLogsInWithDemoDocumentTrialDaysAndUpgradeButton() throws Exception {
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = signUp(webClient, "accounts-new@example.com", "secret1");
            assertPath(page, "/documentList.xhtml");
            String list = page.asNormalizedText();
            assertTrue(list, list.contains("accounts-new@example.com"));
            assertTrue(list, list.contains(BUNDLE.getString("demo.filename")));
            assertTrue(list, list.contains(MessageFormat.format(BUNDLE.getString("common.proDaysLeft"),
                    DigiProperties.getTrialPeriodDays())));
            assertNotNull(page.getElementById("headerForm:upgradeMonthly"));
            // The text "accounts-new@" picks this user's notice among other mails sent to the same
            // contact address.
            String notice = GreenMailUtil.getBody(awaitMail(DigiProperties.getEmailSystemContactAddress(), "accounts-new@"));
            assertTrue(notice, notice.contains("Subscribe: true"));
        }
    }

    /**
     * One client serves all three attempts, since each failed sign-up stays on /signUp.xhtml. The
     * first address is taken beforehand by signUpUser, the second has no @, and the five-character
     * password gives the too-short message.
     */
    @Test
    public void signUpErrorsShowTheirMessageOnTheSignUpPage() throws Exception {
        signUpUser("accounts-used@example.com", "secret1");
        try (WebClient webClient = newWebClient()) {
            assertSignUpError(signUp(webClient, "accounts-used@example.com", "secret1"), "user.emailUsed");
            assertSignUpError(signUp(webClient, "accounts-malformed.example.com", "secret1"), "user.emailInvalid");
            assertSignUpError(signUp(webClient, "accounts-short@example.com", "12345"), "user.passwordTooShort");
        }
    }

    /**
     * A wrong password stays on the index with the invalid-credentials text. The right one opens
     * the list, after which the index itself redirects there.
     */
    @Test
    public void logInRefusesWrongPasswordAndLogOutEndsTheSession() throws Exception {
        signUpUser("accounts-login@example.com", "secret1");
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = logIn(webClient, "accounts-login@example.com", "wrong-password");
            assertPath(page, "/index.xhtml");
            assertTrue(page.asNormalizedText().contains(BUNDLE.getString("logIn.invalidCredentials")));

            assertPath(logIn(webClient, "accounts-login@example.com", "secret1"), "/documentList.xhtml");
            // a logged-in user sent to the log-in page lands on the document list
            page = webClient.getPage(baseUrl() + "/index.xhtml");
            assertPath(page, "/documentList.xhtml");

            page = page.<HtmlElement>getHtmlElementById("headerForm:logOut").click();
            assertPath(page, "/index.xhtml");
            // After log-out, asking for the list lands on the index, so the session no longer
            // holds the user.
            assertPath((HtmlPage) webClient.getPage(baseUrl() + "/documentList.xhtml"), "/index.xhtml");
        }
    }

    @Test
    public void resetPasswordByTheMailedLinkOnce() throws Exception {
        String email = "accounts-reset@example.com";
        signUpUser(email, "secret1");
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = webClient.getPage(baseUrl() + "/index.xhtml");
            // The forgot-password button uses the e-mail typed into the log-in form, so the field
            // is filled before the click.
            page.getFormByName("logInForm").getInputByName("logInForm:email").setValueAttribute(email);
            page = page.<HtmlElement>getHtmlElementById("logInForm:forgotPassword").click();
            assertTrue(page.asNormalizedText(), page.asNormalizedText().contains(
                    MessageFormat.format(BUNDLE.getString("logIn.resetPasswordEmailSent"), email)));

            // An empty text makes any body match, so awaitMail returns the first mail received for
            // this recipient.
            Matcher link = RESET_LINK.matcher(GreenMailUtil.getBody(awaitMail(email, "")));
            assertTrue("no reset link in the e-mail", link.find());
            // Following the link with a new password logs the user in and opens the document list.
            assertPath(resetPassword(webClient, link.group(), "newSecret2"), "/documentList.xhtml");
            page = webClient.getPage(baseUrl() + "/documentList.xhtml");
            page.<HtmlElement>getHtmlElementById("headerForm:logOut").click();

            // Logging in with the new password proves it was stored.
            assertPath(logIn(webClient, email, "newSecret2"), "/documentList.xhtml");
            // Clearing cookies drops the session, so the second use of the link depends on the
            // token alone. It must stay on the reset page with the link-expired text.
            webClient.getCookieManager().clearCookies();
            page = resetPassword(webClient, link.group(), "otherSecret3");
            assertPath(page, "/resetPassword.xhtml");
            assertTrue(page.asNormalizedText().contains(BUNDLE.getString("resetPassword.linkExpired")));
        }
    }

    /**
     * The form comes from a page whose session is then dropped, so the post arrives on an expired
     * view. The app must still log in with the posted e-mail and password and open the list.
     */
    @Test
    public void expiredLogInViewLogsInWithThePostedValues() throws Exception {
        signUpUser("accounts-expired@example.com", "secret1");
        try (WebClient webClient = newWebClient()) {
            webClient.getPage(baseUrl() + "/index.xhtml"); // the second page of the session has no ;jsessionid in its form
            HtmlPage page = webClient.getPage(baseUrl() + "/index.xhtml");
            webClient.getCookieManager().clearCookies(); // the session of the view is gone
            HtmlForm form = page.getFormByName("logInForm");
            form.getInputByName("logInForm:email").setValueAttribute("accounts-expired@example.com");
            form.getInputByName("logInForm:password").setValueAttribute("secret1");
            page = page.<HtmlElement>getHtmlElementById("logInForm:logIn").click();
            assertPath(page, "/documentList.xhtml");
            assertTrue(page.asNormalizedText().contains("accounts-expired@example.com"));
        }
    }

    /**
     * Fills the sign-up form with the subscribe box ticked and submits it. The caller tells
     * success from failure by the landing path: /documentList.xhtml or /signUp.xhtml.
     */
    private static HtmlPage signUp(WebClient webClient, String email, String password) throws Exception {
        HtmlPage page = webClient.getPage(baseUrl() + "/signUp.xhtml");
        page.<HtmlInput>getHtmlElementById("email").setValueAttribute(email);
        page.<HtmlInput>getHtmlElementById("password").setValueAttribute(password);
        page.<HtmlCheckBoxInput>getFirstByXPath("//input[@name='subscribe']").setChecked(true);
        return page.<HtmlElement>getFirstByXPath("//form[@id='signUpForm']//input[@type='submit']").click();
    }

    private static void assertSignUpError(HtmlPage page, String key) {
        assertPath(page, "/signUp.xhtml");
        // The error element must hold exactly the bundle text, not merely contain it.
        assertEquals(BUNDLE.getString(key), page.getElementById("errorMessage").getTextContent());
    }

    private static HtmlPage resetPassword(WebClient webClient, String link, String password) throws Exception {
        // The mailed link is opened in the given client, so any session cookie it holds goes
        // along.
        HtmlPage page = webClient.getPage(link);
        page.getFormByName("resetPasswordForm").getInputByName("resetPasswordForm:password").setValueAttribute(password);
        return page.<HtmlElement>getHtmlElementById("resetPasswordForm:resetPassword").click();
    }

    // the path without a ;jsessionid the first page of a session writes into its links
    private static void assertPath(HtmlPage page, String path) {
        // The full URL is the assertion message, so a failure shows where the page actually went.
        // When no ';' is present, split returns the whole path as element 0.
        assertEquals(page.getUrl().toString(), path, page.getUrl().getPath().split(";")[0]);
    }

    // e-mails are sent on a thread of their own; @return the first one to the recipient whose body holds the text
    private static MimeMessage awaitMail(String recipient, String text) throws Exception {
        // Up to 100 rounds of 100 ms, about ten seconds, before failing; each round scans every
        // received message.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage message : greenMail().getReceivedMessages()) {
                // Only the first recipient of each message is compared, by exact string equality.
                if (recipient.equals(message.getAllRecipients()[0].toString()) && GreenMailUtil.getBody(message).contains(text)) {
                    return message;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no e-mail to " + recipient);
    }
}
