package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * The user of a client transaction.
 */
public interface ClientTransactionCallbacks {
    /** no final response in time (timer B/F) */
    void responseTimeout(ClientTransaction ctx);

    /** no final response in time after a provisional one */
    void proceedingTimeout(ClientTransaction ctx);

    void transportError(ClientTransaction ctx, Throwable e);

    void response(ClientTransaction ctx, SipResponse response, TransportInfo ti);

    /** @return false to keep the request from being sent */
    boolean preSend(ClientTransaction ctx, SipRequest request, TransportInfo ti);
}
