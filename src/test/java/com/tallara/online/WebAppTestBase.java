package com.tallara.online;

import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;
import com.gargoylesoftware.htmlunit.WebClient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.tallara.online.web.servlet.AvangateServlet;

import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.tallara.online.domain.User;
import com.tallara.online.service.UserData;
import com.tallara.online.service.UserService;
import com.tallara.online.utils.JpaUtils;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Runs the web app once per JVM: GreenMail as the SMTP server, H2 in memory, Jetty on a free port. The app shares
 * the test's class loader, so tests can use its statics (JpaUtils, DigiProperties, services) directly.
 */
public abstract class WebAppTestBase {

    public static final String AVANGATE_SECRET_KEY = "test-avangate-secret";

    private static Server server;
    private static GreenMail greenMail;
    private static String baseUrl;

    @BeforeClass
    public static synchronized void startWebApp() throws Exception {
        if (server != null) {
            return;
        }
        greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start();
        System.setProperty("email.server.host", "localhost");
        System.setProperty("email.server.port", String.valueOf(greenMail.getSmtp().getPort()));
        System.setProperty("javax.persistence.jdbc.url", "jdbc:h2:mem:tallara;DB_CLOSE_DELAY=-1");

        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        context.setExtraClasspath("target/classes");
        context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
                new MetaInfConfiguration(), new AnnotationConfiguration()});
        // no JSP container here: Mojarra takes the EL implementation of the test class path
        context.setInitParameter("com.sun.faces.expressionFactory", "com.sun.el.ExpressionFactoryImpl");
        context.setThrowUnavailableOnStartupException(true);
        Server jetty = new Server(new InetSocketAddress("localhost", 0));
        jetty.setHandler(context);
        jetty.start();
        context.getInitParams().put(AvangateServlet.SECRET_KEY_PARAMETER, AVANGATE_SECRET_KEY);
        baseUrl = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        server = jetty;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    server.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                greenMail.stop();
            }
        });
    }

    /** @return the root URL of the app, without a trailing slash */
    protected static String baseUrl() {
        return baseUrl;
    }

    /** @return the SMTP server of the app: empty it with purgeEmailFromAllMailboxes(), not reset() (a new port) */
    protected static GreenMail greenMail() {
        return greenMail;
    }

    /** @return a new user signed up through UserService, with that password */
    protected static User signUpUser(String email, String password) {
        UserData.saveInThread(new UserData());
        Object result = new UserService().signUp(email, password, false, "en", ResourceBundle.getBundle("com.tallara.online.messages"));
        UserData.removeFromThread();
        assertTrue("sign-up failed: " + result, result instanceof User);
        return (User) result;
    }

    /** @return the page after logging in through the log-in form of index.xhtml */
    protected static HtmlPage logIn(WebClient webClient, String email, String password) throws Exception {
        HtmlPage page = webClient.getPage(baseUrl() + "/index.xhtml");
        HtmlForm form = page.getFormByName("logInForm");
        form.getInputByName("logInForm:email").setValueAttribute(email);
        form.getInputByName("logInForm:password").setValueAttribute(password);
        return form.getOneHtmlElementByAttribute("button", "type", "submit").click();
    }

    /** @return the rows of a JPQL query on the app's database */
    protected static List<?> query(String jpql) {
        EntityManager em = JpaUtils.createEntityManager();
        try {
            return em.createQuery(jpql).getResultList();
        } finally {
            em.close();
        }
    }

    /** @return a browser with JavaScript on that waits for the Ajax calls it starts */
    protected static WebClient newWebClient() {
        WebClient webClient = new WebClient();
        webClient.setAjaxController(new NicelyResynchronizingAjaxController());
        return webClient;
    }
}
