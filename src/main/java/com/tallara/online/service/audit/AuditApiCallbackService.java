/*
 * Records one outgoing API callback attempt as an audit entry, tying it to the user, event type,
 * callback URL, signature request and document, and saving it through the shared persistAuditEvent
 * path.
 */
package com.tallara.online.service.audit;

import com.tallara.online.api.v1.callback.CallbackFailureReason;
import com.tallara.online.api.v1.messaging.ApiEventType;
import com.tallara.online.domain.AuditApiCallback;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.SignatureRequest;
import com.tallara.online.domain.User;

public class AuditApiCallbackService extends BaseAuditService {
	public void persistApiCallback(final User user, final String callbackUrl, final ApiEventType eventType,
			final CallbackFailureReason failureReason, final SignatureRequest request, final Document doc) {
		final AuditApiCallback auditApiCallback = new AuditApiCallback(user, eventType);
		auditApiCallback.setCallbackUrl(callbackUrl);
		auditApiCallback.setSignatureRequest(request);
		auditApiCallback.setDocument(doc);
		auditApiCallback.setFailureReason(failureReason);
		// Success comes only from failureReason: null means the callback succeeded, and any reason
		// marks it as failed.
		auditApiCallback.setSuccess(failureReason == null);
		this.persistAuditEvent(auditApiCallback);
	}
}
