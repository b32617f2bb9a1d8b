package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * The last error of a CMS call: a message and, when a reply carried one, its failure reason.
 */
public class BCmsError {

    private final String message;
    private final OperationFailureReasons failureReason;

    public BCmsError(String message, OperationFailureReasons failureReason) {
        this.message = message;
        this.failureReason = failureReason;
    }

    public BCmsError(String message) {
        this(message, null);
    }

    public String getMessage() {
        return message;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    @Override
    public String toString() {
        return "BCmsError{message=" + message + ", failureReason=" + failureReason + "}";
    }
}
