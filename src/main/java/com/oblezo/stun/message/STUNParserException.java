package com.oblezo.stun.message;

/**
 * A STUN message or attribute that cannot be read.
 */
public class STUNParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public STUNParserException(String message) {
        super(message);
    }
}
