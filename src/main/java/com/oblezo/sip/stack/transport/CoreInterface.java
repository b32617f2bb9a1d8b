package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;

/**
 * The core above the transports: gets every message received and parsed.
 */
public interface CoreInterface {
    void incomingMessage(SipMessage message, TransportInfo ti);
}
