/*
 * Tells the user of a server transaction about a CANCEL that matches its INVITE and about
 * responses that failed to send.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * The user of a server transaction.
 */
public interface ServerTransactionCallbacks {
    void incomingCancel(ServerTransaction stx, SipMessage cancel, TransportInfo ti);

    void transportError(ServerTransaction stx, Throwable e);
}
