package com.oblezo.sip.stack.transport;

/**
 * Told of a send that failed after the sender went on (the data of a TransportInfo).
 */
public interface TransportErrorInterface {
    void transportError(Throwable e);
}
