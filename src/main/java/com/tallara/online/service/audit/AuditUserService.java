/*
 * Writes audit events for account activity: sign-up, logins, logout, session expiry, password and
 * email changes, upgrades, downgrades and guest creation. Most methods build one AuditEvent with
 * the request IP from UserData and pass it to persistAuditEvent, which logs and swallows failures.
 * Sign-up, both logins and password reset also record the user agent. Only the email change opens
 * its own transaction, so that it can add an AuditEmail detail row.
 */
package com.tallara.online.service.audit;

import com.tallara.online.domain.AuditEmail;
import com.tallara.online.domain.AuditEvent;
import com.tallara.online.domain.AuditEventType;
import com.tallara.online.domain.User;
import com.tallara.online.service.UserData;
import com.tallara.online.utils.TransactionCallback;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class AuditUserService extends BaseAuditService {
	private static final Logger logger;

	static {
		logger = Logger.getLogger(AuditUserService.class);
	}

	public void signUpEvent(final User user) {
		final AuditEvent event = new AuditEvent(AuditEventType.SIGN_UP, user, UserData.ipAddress());
		event.setUserAgent(UserData.userAgent());
		this.persistAuditEvent(event);
	}

	public void logInEvent(final User user) {
		final AuditEvent event = new AuditEvent(AuditEventType.LOG_IN, user, UserData.ipAddress());
		event.setUserAgent(UserData.userAgent());
		this.persistAuditEvent(event);
	}

	public void invitationLogInEvent(final User user) {
		final AuditEvent event = new AuditEvent(AuditEventType.INVITATION_LOG_IN, user, UserData.ipAddress());
		event.setUserAgent(UserData.userAgent());
		this.persistAuditEvent(event);
	}

	public void logOutEvent(final User user) {
		this.persistAuditEvent(new AuditEvent(AuditEventType.LOG_OUT, user, UserData.ipAddress()));
	}

	/**
	 * The IP comes from the caller instead of UserData.ipAddress(), and no user agent is stored.
	 */
	public void sessionExpiredEvent(final User user, final String ipAddress) {
		this.persistAuditEvent(new AuditEvent(AuditEventType.SESSION_EXPIRED, user, ipAddress));
	}

	public void passwordResetEvent(final User user) {
		final AuditEvent event = new AuditEvent(AuditEventType.PASSWORD_RESET, user, UserData.ipAddress());
		event.setUserAgent(UserData.userAgent());
		this.persistAuditEvent(event);
	}

	public void requestPasswordResetEvent(final User user) {
		this.persistAuditEvent(new AuditEvent(AuditEventType.REQUEST_PASSWORD_RESET, user,
				UserData.ipAddress()));
	}

	/**
	 * Records the old address passed in and the current one read from user, so user must already
	 * hold the new email when this is called.
	 */
	public void emailChangedEvent(final User user, final String oldEmail) {
		try {
			new TransactionCallback() {
				@Override
				public final Object doInTransaction(EntityManager em) {
					AuditEvent event = new AuditEvent(AuditEventType.CHANGE_EMAIL, user, UserData.ipAddress());
					// The event goes through persistAuditEvent rather than em, so a failure saving
					// it is logged there and does not stop the AuditEmail persist below.
					persistAuditEvent(event);
					em.persist(new AuditEmail(event, oldEmail, user.getEmail()));
					return null;
				}
			}.execute();
		} catch (Exception ex) {
			AuditUserService.logger.error("The error occurs while saving Audit and Email change events!", ex);
		}
	}

	public void passwordChangedEvent(final User user) {
		this.persistAuditEvent(new AuditEvent(AuditEventType.CHANGE_PASSWORD, user, UserData.ipAddress()));
	}

	public void upgradeEvent(final User user) {
		this.persistAuditEvent(new AuditEvent(AuditEventType.UPGRADE, user, UserData.ipAddress()));
	}

	public void downgradeEvent(final User user) {
		this.persistAuditEvent(new AuditEvent(AuditEventType.DOWNGRADE, user, UserData.ipAddress()));
	}

	public void createGuestUser(final User user) {
		this.persistAuditEvent(new AuditEvent(AuditEventType.CREATE_GUEST_USER, user, UserData.ipAddress()));
	}
}
