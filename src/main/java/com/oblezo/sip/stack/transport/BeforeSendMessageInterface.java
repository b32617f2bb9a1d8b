package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

/**
 * Called before a message is locked and sent; it may still change the message.
 */
public interface BeforeSendMessageInterface {
    void beforeSendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException;
}
