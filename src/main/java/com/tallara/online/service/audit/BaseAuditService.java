/*
 * Supplies the shared write path for the audit services: persist one event inside a
 * TransactionCallback and log any failure instead of rethrowing it.
 */
package com.tallara.online.service.audit;

import com.tallara.online.domain.BaseEvent;
import com.tallara.online.utils.TransactionCallback;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

abstract class BaseAuditService {
	private final Logger logger;

	BaseAuditService() {
		// Using getClass() means errors are logged under the concrete subclass name.
		this.logger = Logger.getLogger(this.getClass());
	}

	protected void persistAuditEvent(final BaseEvent event) {
		try {
			final TransactionCallback tc = new TransactionCallback() {
				@Override
				public final Object doInTransaction(EntityManager em) {
					em.persist(event);
					return null;
				}
			};
			tc.execute();
		} catch (Exception ex) {
			this.logger.error("The error occurs while saving Audit Event!", ex);
		}
	}
}
