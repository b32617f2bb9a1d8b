package com.oblezo.sip.stack;

/**
 * Checked exception of the SIP stack: a message or header that can't be parsed or built, a change
 * to a locked object, or a transport or authentication failure.
 */
public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
