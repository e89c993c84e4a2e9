/*
 * Stand-in for JPedal's org.jpedal.exception.PdfException (JPedal is not served by any registry).
 * Only the members that TallaRa online calls; written from its callers.
 */
package org.jpedal.exception;

public class PdfException extends Exception {
    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
