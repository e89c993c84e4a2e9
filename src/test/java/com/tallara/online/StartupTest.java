package com.tallara.online;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import org.junit.Test;

public class StartupTest extends WebAppTestBase {

    @Test
    public void servesLogInPage() throws Exception {
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = webClient.getPage(baseUrl() + "/index.xhtml");
            assertNotNull(page.getFormByName("logInForm"));
            assertNotNull(page.getElementById("logInForm:email"));
        }
    }

    @Test
    public void logsInToDocumentList() throws Exception {
        signUpUser("startup@example.com", "secret1");
        try (WebClient webClient = newWebClient()) {
            HtmlPage page = logIn(webClient, "startup@example.com", "secret1");
            assertTrue(page.getUrl().toString(), page.getUrl().getPath().endsWith("/documentList.xhtml"));
            assertTrue(page.asXml().contains("startup@example.com"));
        }
    }
}
