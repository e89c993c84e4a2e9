package com.tallara.online.api.v1.callback;

/**
 * Why an event could not be delivered to the callback URL of an API user
 */
public enum CallbackFailureReason {
    /** the callback URL could not be reached or the connection broke */
    CONNECTION_FAILED,
    /** the callback URL answered with a status other than 2xx */
    BAD_HTTP_STATUS,
    /** the answer was not TALLARA_EVENT_ACCEPTED */
    EVENT_NOT_ACCEPTED
}
