/*
 * Checked exception that keeps only its error code; the domain goes into the message alone, e.g.
 * "SessionErrorDomain: FailedToConnect", and cannot be read back.
 */
package com.opentok.android;

public class OpentokException extends Exception {

    public enum Domain { SessionErrorDomain, SubscriberErrorDomain }

    public enum ErrorCode { FailedToConnect, FailedTrackMedia, UnknownCodecType }

    private final ErrorCode errorCode;

    public OpentokException(Domain domain, ErrorCode errorCode) {
        super(domain + ": " + errorCode);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() { return errorCode; }
}
