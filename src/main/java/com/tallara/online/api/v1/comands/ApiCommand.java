/*
 * Base class of the public API's commands. Subclasses supply runCommand and getApiRequestType.
 * execute looks up the API key, logs its user into the thread's UserData, creates an audit record,
 * runs the command, stores the record with the answer's status, and finally clears the thread. The
 * protected getters give subclasses the user, the audit record, the root URL, the resource bundle
 * and the test mode; they are meant to be used from within runCommand.
 */
package com.tallara.online.api.v1.comands;

import com.tallara.online.api.v1.json.MessageJson;
import com.tallara.online.domain.ApiConfig;
import com.tallara.online.domain.ApiRequestType;
import com.tallara.online.domain.AuditApiRequest;
import com.tallara.online.domain.User;
import com.tallara.online.service.UserData;
import com.tallara.online.service.audit.AuditApiRequestService;
import com.tallara.online.utils.TransactionCallback;
import com.tallara.online.utils.WebUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Command of the public API. The caller authenticates with HTTP Basic, the API key as user name.
 * While the command runs, the key's user is logged in for the request's thread; each authenticated
 * request is recorded with its answer's status.
 */
public abstract class ApiCommand {
    private static final Logger logger = Logger.getLogger(ApiCommand.class);

    private final HttpServletRequest request;
    /**
     * Set by execute; getUser and isTestMode need it, so they work only after successful
     * authentication.
     */
    private ApiConfig apiConfig;
    /**
     * Created before runCommand runs, so a subclass can add to the audit record through
     * getApiRequest while it works.
     */
    private AuditApiRequest apiRequest;

    protected ApiCommand(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Authenticates the caller, runs the command and records the request.
     *
     * @return the answer: 401 for a missing or unknown API key, 500 when the command fails
     */
    public Response execute() {
        final String apiKey = getApiKey();
        // Without a usable Authorization header the database is not queried and the caller gets
        // 401.
        if (apiKey != null) {
            apiConfig = (ApiConfig) new TransactionCallback() {
                @Override
                public Object doInTransaction(EntityManager em) {
                    return ApiConfig.getByApiKey(em, apiKey);
                }
            }.execute();
        }
        if (apiConfig == null) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"TallaRa API\"")
                    .entity(new MessageJson("Invalid API key"))
                    .build();
        }

        UserData userData = new UserData();
        userData.setIpAddress(WebUtils.getIpAddress(request));
        userData.setUserAgent(request.getHeader("user-agent"));
        // The thread's UserData is set before the key's user is logged in. The finally block
        // removes it, so a reused server thread carries no login into the next request.
        UserData.saveInThread(userData);
        UserData.logIn(apiConfig.getUser());
        try {
            apiRequest = new AuditApiRequest(getApiRequestType(), getUser(), userData.getIpAddress());
            Response response;
            // Only runtime exceptions are turned into a generic 500. Whatever answer results, its
            // status is what gets recorded.
            try {
                response = runCommand();
            } catch (RuntimeException e) {
                logger.error("Failed to run API command " + getApiRequestType(), e);
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(new MessageJson("Internal server error"))
                        .build();
            }
            new AuditApiRequestService().persistApiRequest(apiRequest, response.getStatus());
            return response;
        } finally {
            UserData.removeFromThread();
        }
    }

    protected abstract Response runCommand();

    protected abstract ApiRequestType getApiRequestType();

    protected User getUser() {
        return apiConfig.getUser();
    }

    protected AuditApiRequest getApiRequest() {
        return apiRequest;
    }

    protected String getApplicationRootUrl() {
        return WebUtils.getApplicationRootUrl(request);
    }

    protected ResourceBundle getResourceBundle() {
        return WebUtils.getResourceBundle(request);
    }

    protected boolean isTestMode() {
        return apiConfig.getMode().isTest();
    }

    // the user name of HTTP Basic authentication, or null
    private String getApiKey() {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The scheme is matched case-insensitively, so "basic " is accepted too.
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            // Invalid Base64 throws IllegalArgumentException, which makes this return null and the
            // request get 401.
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            // The key is the text before the first colon, or all of it when there is no colon:
            // "key123:" gives key123, while ":secret" gives a blank key and so null.
            String apiKey = StringUtils.substringBefore(credentials, ":");
            return StringUtils.isBlank(apiKey) ? null : apiKey;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
