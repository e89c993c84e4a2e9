/*
 * Read-only audit queries: each method wraps one static domain lookup in a TransactionCallback and
 * casts the Object it returns. Unlike the write services there is no catch, so failures reach the
 * caller.
 */
package com.tallara.online.service.audit;

import com.tallara.online.domain.AuditEmail;
import com.tallara.online.domain.AuditEvent;
import com.tallara.online.domain.User;
import com.tallara.online.service.UserData;
import com.tallara.online.utils.TransactionCallback;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

public class AuditEventService {
	public List<AuditEvent> getDocumentAuditEvents(final String id) {
		final TransactionCallback tc = new TransactionCallback() {
			@Override
			public final Object doInTransaction(EntityManager em) {
				// The lookup is scoped to the current UserData.user(), not to a user supplied by
				// the caller.
				return AuditEvent.findDocumentEvents(em, UserData.user(), id);
			}
		};
		return (List<AuditEvent>) tc.execute();
	}

	public long getUploadCount(final User user, final Date date) {
		final TransactionCallback tc = new TransactionCallback() {
			@Override
			public final Object doInTransaction(EntityManager em) {
				return AuditEvent.getUploadCount(em, user, date);
			}
		};
		// Unboxing to long means a null count from the query would throw NullPointerException.
		return (Long) tc.execute();
	}

	public boolean isOldEmailExists(final String email) {
		final TransactionCallback tc = new TransactionCallback() {
			@Override
			public final Object doInTransaction(EntityManager em) {
				return AuditEmail.isOldEmailExists(em, email);
			}
		};
		return (Boolean) tc.execute();
	}
}
