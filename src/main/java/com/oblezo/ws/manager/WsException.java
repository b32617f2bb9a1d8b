package com.oblezo.ws.manager;

/**
 * A CMS call failed; the message is the failure's message key.
 */
public class WsException extends Exception {

    public WsException(String message) {
        super(message);
    }
}
