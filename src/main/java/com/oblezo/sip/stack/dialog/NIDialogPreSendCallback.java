package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Sees each request of a NIDialog before it is sent; false keeps it from being sent.
 */
public interface NIDialogPreSendCallback {
    boolean preSend(NIDialog dialog, ClientTransaction ctx, SipRequest request, TransportInfo ti);
}
