package com.tallara.online.web.listener;

import com.tallara.online.service.UserData;
import com.tallara.online.service.audit.AuditUserService;
import com.tallara.online.utils.WebUtils;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 * Cleans up at the end of a session (temp files, pdf decoders) and records the expiry of a logged-in user's session.
 */
public class SessionListener implements HttpSessionListener {

    private static final Logger logger = Logger.getLogger(SessionListener.class);

    @Override
    public void sessionCreated(HttpSessionEvent event) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        // A cleanup failure is only logged, so the expiry audit below still runs.
        try {
            WebUtils.cleanUpSession(session);
        } catch (Exception ex) {
            logger.warn("Failed to clean up session " + session.getId(), ex);
        }
        // only a session that timed out, not one invalidated by a request (log-out, renewed session)
        int maxInactiveSeconds = session.getMaxInactiveInterval();
        // A non-positive interval means the session never times out. The arithmetic is done in
        // long, so 1800 s becomes 1,800,000 ms.
        boolean expired = maxInactiveSeconds > 0
                && System.currentTimeMillis() - session.getLastAccessedTime() >= maxInactiveSeconds * 1000L;
        UserData userData = (UserData) session.getAttribute(WebUtils.USER_DATA_ATTRIBUTE);
        // A session without a logged-in user is not audited.
        if (expired && userData != null && userData.getUser() != null) {
            new AuditUserService().sessionExpiredEvent(userData.getUser(), userData.getIpAddress());
        }
    }
}
