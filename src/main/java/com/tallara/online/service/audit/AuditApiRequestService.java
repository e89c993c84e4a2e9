/*
 * Stores an audited API request together with its HTTP response code and a success flag derived
 * from that code.
 */
package com.tallara.online.service.audit;

import com.tallara.online.domain.AuditApiRequest;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

public class AuditApiRequestService extends BaseAuditService {
	/**
	 * Holds 200, 201 and 204, so any other status, such as 202 or 400, is recorded as
	 * unsuccessful.
	 */
	private static final List<Integer> successCodes;

	static {
		(successCodes = new ArrayList<Integer>()).add(Response.Status.OK.getStatusCode());
		AuditApiRequestService.successCodes.add(Response.Status.CREATED.getStatusCode());
		AuditApiRequestService.successCodes.add(Response.Status.NO_CONTENT.getStatusCode());
	}

	public void persistApiRequest(final AuditApiRequest apiRequest, final int status) {
		apiRequest.setResponseCode(status);
		apiRequest.setSuccess(AuditApiRequestService.successCodes.contains(status));
		this.persistAuditEvent(apiRequest);
	}
}
