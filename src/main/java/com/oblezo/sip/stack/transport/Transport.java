package com.oblezo.sip.stack.transport;

/**
 * The SIP transports of the stack (RFC 3261 §18, RFC 7118).
 */
public enum Transport {
    UDP, TCP, TLS, WS, WSS
}
