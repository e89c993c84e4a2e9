package com.tallara.online.service.audit;

import com.tallara.online.api.v1.callback.CallbackFailureReason;
import com.tallara.online.api.v1.messaging.ApiEventType;
import com.tallara.online.domain.AuditApiCallback;
import com.tallara.online.domain.Document;
import com.tallara.online.domain.SignatureRequest;
import com.tallara.online.domain.User;

public class AuditApiCallbackService extends BaseAuditService {
	public void persistApiRequest(final User user, final String callbackUrl, final ApiEventType eventType,
			final CallbackFailureReason cfr, final SignatureRequest request, final Document doc) {
		final AuditApiCallback auditApiCallback = new AuditApiCallback(user, eventType);
		auditApiCallback.setCallbackUrl(callbackUrl);
		auditApiCallback.setSignatureRequest(request);
		auditApiCallback.setDocument(doc);
		auditApiCallback.setFailureReason(cfr);
		auditApiCallback.setSuccess(cfr == null);
		this.persistAuditEvent(auditApiCallback);
	}
}
