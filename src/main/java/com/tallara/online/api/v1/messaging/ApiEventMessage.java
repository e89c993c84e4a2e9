package com.tallara.online.api.v1.messaging;

/**
 * Event about a signature request, to be sent to the callback URL of its author
 */
public class ApiEventMessage {
    private final ApiEventType eventType;
    private final String signatureRequestId;

    /**
     * Carries only the id, so the broker loads the current state of the request at delivery time.
     */
    public ApiEventMessage(ApiEventType eventType, String signatureRequestId) {
        this.eventType = eventType;
        this.signatureRequestId = signatureRequestId;
    }

    public ApiEventType getEventType() {
        return eventType;
    }

    public String getSignatureRequestId() {
        return signatureRequestId;
    }

    @Override
    public String toString() {
        return eventType + " " + signatureRequestId;
    }
}
