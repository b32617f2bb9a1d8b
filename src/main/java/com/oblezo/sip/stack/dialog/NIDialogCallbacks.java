package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * The user of a SUBSCRIBE/NOTIFY dialog (NIDialog).
 */
public interface NIDialogCallbacks {
    /** @return true to close the dialog */
    boolean responseTimeout(NIDialog dialog, ClientTransaction ctx);

    /** @return true to close the dialog (for a client transaction) */
    boolean transportError(NIDialog dialog, Transaction tx);

    void incomingResponse(NIDialog dialog, ClientTransaction ctx, SipResponse response, TransportInfo ti);

    void incomingRequest(NIDialog dialog, ServerTransaction stx, SipRequest request, TransportInfo ti);

    /** the subscription expired (server side); @return true to close the dialog */
    boolean resubscribeTimeout(NIDialog dialog);
}
