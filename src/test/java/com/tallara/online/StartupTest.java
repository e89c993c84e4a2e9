package com.tallara.online;

import static org.junit.Assert.assertNotNull;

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
}
