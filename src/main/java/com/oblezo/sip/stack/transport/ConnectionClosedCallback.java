package com.oblezo.sip.stack.transport;

/**
 * Told once when a TCP/TLS connection closes (e.g. to register again over a new flow).
 */
public interface ConnectionClosedCallback {
    void connectionClosed(TransportInfo ti);
}
