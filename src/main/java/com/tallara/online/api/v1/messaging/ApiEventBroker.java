/*
 * Delivers API events to the callback URL that the owner of a signature request has configured, on
 * one daemon worker thread and in the order sendMessage queues them. Each delivery reads the
 * request, its owner's ApiConfig and the request JSON in one transaction. It then POSTs the
 * marshalled JSON outside that transaction and records the outcome through
 * AuditApiCallbackService. The result of post, null or a CallbackFailureReason, goes both into the
 * log line and into that audit record. All of this runs on the single worker, so the lazily built
 * JAXB context is only touched by one thread.
 */
package com.tallara.online.api.v1.messaging;

import com.tallara.online.api.v1.callback.CallbackFailureReason;
import com.tallara.online.api.v1.json.JsonConverter;
import com.tallara.online.api.v1.json.SignatureRequestJson;
import com.tallara.online.domain.ApiConfig;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.Invitation;
import com.tallara.online.domain.SignatureRequest;
import com.tallara.online.service.audit.AuditApiCallbackService;
import com.tallara.online.utils.TransactionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.persistence.EntityManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.JAXBContextProperties;

/**
 * Sends API events to the callback URL of the author of a signature request, one after another off the request thread.
 * The JSON of the signature request is POSTed; it is delivered when the answer is {@value #EVENT_ACCEPTED}.
 * Every attempt is recorded as an AuditApiCallback.
 */
public final class ApiEventBroker {
    private static final Logger logger = Logger.getLogger(ApiEventBroker.class);

    private static final String EVENT_ACCEPTED = "TALLARA_EVENT_ACCEPTED";
    /**
     * A callback that never answers holds the only worker for up to 10 s to connect plus 30 s per
     * read, and every queued event waits behind it.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * Created eagerly; getInstance hands out this one object, so all callers share a single queue.
     */
    private static final ApiEventBroker instance = new ApiEventBroker();

    /**
     * With one thread, events run strictly one after another; as a daemon thread it does not keep
     * the JVM from exiting while events are still queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "api-event-broker");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final AuditApiCallbackService auditApiCallbackService = new AuditApiCallbackService();
    private JAXBContext jaxbContext;

    private ApiEventBroker() {
    }

    public static ApiEventBroker getInstance() {
        return instance;
    }

    /**
     * Returns at once; the event is queued and delivered later on the worker thread.
     */
    public void sendMessage(final ApiEventMessage message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Catches every exception, including JAXB errors and failures inside the
                // transaction, so each failure is logged together with the event it belongs to.
                try {
                    deliver(message);
                } catch (Exception e) {
                    logger.error("Failed to send API event " + message, e);
                }
            }
        });
    }

    private void deliver(final ApiEventMessage message) throws JAXBException {
        // The transaction yields null when the request is not found or its owner has no non-blank
        // callback URL. Otherwise it yields a Delivery holding what the later steps need after the
        // transaction is over.
        final Delivery delivery = (Delivery) new TransactionCallback() {
            @Override
            public Object doInTransaction(EntityManager em) {
                SignatureRequest signatureRequest = SignatureRequest.getById(em, message.getSignatureRequestId());
                if (signatureRequest == null) {
                    return null;
                }
                ApiConfig apiConfig = ApiConfig.getByUser(em, signatureRequest.getUser());
                if (apiConfig == null || StringUtils.isBlank(apiConfig.getCallbackUrl())) {
                    return null;
                }
                // the document, when the request is about a single one
                Document document = null;
                // Keeps a document only when every invitation points at the same one: documents 7
                // and 7 give 7; 7 then 9 resets to null and stops; no invitations leave null.
                for (Invitation invitation : signatureRequest.getInvitations()) {
                    if (document != null && document.getId() != invitation.getDocument().getId()) {
                        document = null;
                        break;
                    }
                    document = invitation.getDocument();
                }
                // Trimmed here, so the address posted to and the one stored in the audit have no
                // surrounding blanks.
                return new Delivery(signatureRequest, document, apiConfig.getCallbackUrl().trim(),
                        JsonConverter.toJson(signatureRequest, null));
            }
        }.execute();

        if (delivery == null) {
            logger.warn("No signature request with a callback URL for API event " + message);
            return;
        }

        // Runs after the transaction has ended, so no transaction stays open while the remote
        // server is awaited. If marshalling throws, no POST is made and nothing is audited;
        // sendMessage logs the error.
        CallbackFailureReason failureReason = post(delivery.callbackUrl, toJsonString(delivery.json));
        if (failureReason == null) {
            logger.info(String.format("Delivered API event %s to %s", message, delivery.callbackUrl));
        } else {
            logger.warn(String.format("Failed to deliver API event %s to %s: %s", message, delivery.callbackUrl, failureReason));
        }
        // Recorded for successes and failures alike; a null failureReason marks a delivered event.
        auditApiCallbackService.persistApiCallback(delivery.signatureRequest.getUser(), delivery.callbackUrl,
                message.getEventType(), failureReason, delivery.signatureRequest, delivery.document);
    }

    /**
     * POSTs the JSON to the URL.
     *
     * @return null when the event was accepted, else why it was not
     */
    private static CallbackFailureReason post(String callbackUrl, String json) {
        HttpURLConnection connection = null;
        try {
            // A URL whose protocol gives no HttpURLConnection, such as file:, fails this cast with
            // a ClassCastException, which the RuntimeException catch turns into CONNECTION_FAILED.
            connection = (HttpURLConnection) new URL(callbackUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            try {
                os.write(json.getBytes("UTF-8"));
            } finally {
                os.close();
            }

            // Only 2xx answers go on to the body check; a 204 with an empty body therefore ends as
            // EVENT_NOT_ACCEPTED.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return CallbackFailureReason.BAD_HTTP_STATUS;
            }
            InputStream is = connection.getInputStream();
            try {
                String answer = IOUtils.toString(is, "UTF-8");
                // Only the exact marker counts, after surrounding whitespace is trimmed: the
                // marker followed by a newline is accepted, a body of OK is not.
                return EVENT_ACCEPTED.equals(answer.trim()) ? null : CallbackFailureReason.EVENT_NOT_ACCEPTED;
            } finally {
                is.close();
            }
        } catch (IOException | RuntimeException e) {
            logger.warn("Failed to call " + callbackUrl, e);
            return CallbackFailureReason.CONNECTION_FAILED;
        } finally {
            // Releases the connection on every path, failures included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // the same JSON as the API answers (MOXy, no root element); only used on the broker's thread
    private String toJsonString(SignatureRequestJson json) throws JAXBException {
        // Built on the first call and kept; a new Marshaller is made for each call.
        if (jaxbContext == null) {
            Map<String, Object> properties = new HashMap<>();
            properties.put(JAXBContextProperties.MEDIA_TYPE, "application/json");
            properties.put(JAXBContextProperties.JSON_INCLUDE_ROOT, false);
            jaxbContext = JAXBContextFactory.createContext(new Class<?>[] {SignatureRequestJson.class}, properties);
        }
        Marshaller marshaller = jaxbContext.createMarshaller();
        StringWriter writer = new StringWriter();
        marshaller.marshal(json, writer);
        return writer.toString();
    }

    /**
     * Carries the entities and values read inside the transaction out to the POST and audit steps.
     */
    private static final class Delivery {
        private final SignatureRequest signatureRequest;
        private final Document document;
        private final String callbackUrl;
        private final SignatureRequestJson json;

        private Delivery(SignatureRequest signatureRequest, Document document, String callbackUrl, SignatureRequestJson json) {
            this.signatureRequest = signatureRequest;
            this.document = document;
            this.callbackUrl = callbackUrl;
            this.json = json;
        }
    }
}
