/*
 * Drives NIDialog client dialogs against SIPp scenarios acting as the far end. One shared
 * NIDialogCallbacks turns each dialog callback into a string in events and answers every in-dialog
 * request with 200 OK, so each test checks the order of outcomes by polling that queue. The first
 * test lets createClientDialog start the dialog at once. The second creates it unstarted, sets
 * authentication callbacks and then calls startClientDialog, so credentials are ready before the
 * first SUBSCRIBE goes out.
 */
package com.oblezo.sip.stack.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.peer.Sipp;
import com.oblezo.sip.stack.StackTestBase;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A SUBSCRIBE/NOTIFY dialog (RFC 6665) through NIDialog, with SIPp as the notifier.
 */
public class NIDialogTest extends StackTestBase {

    /**
     * Filled on stack threads and polled by the test for 10 seconds at a time; a poll that times
     * out gives null, which fails the assertEquals that follows.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    private final NIDialogCallbacks callbacks = new NIDialogCallbacks() {
        public boolean responseTimeout(NIDialog d, ClientTransaction ctx) {
            events.add("timeout");
            return true;
        }

        public boolean transportError(NIDialog d, Transaction tx) {
            events.add("error");
            return true;
        }

        public void incomingResponse(NIDialog d, ClientTransaction ctx, SipResponse response, TransportInfo rti) {
            events.add("response " + response.getStatusCode());
        }

        public void incomingRequest(NIDialog d, ServerTransaction stx, SipRequest request, TransportInfo rti) {
            try {
                // The tests expect exactly "NOTIFY active" and "NOTIFY terminated", so getValue
                // must yield the bare subscription state.
                events.add(request.getMethod() + " " + request.getSubscriptionState().getValue());
                // The reply goes through the dialog, not straight through stx. Any exception is
                // queued as text, so the test sees it as a failed comparison rather than losing it
                // on a stack thread.
                d.sendResponse(stx, ServerTransaction.createResponse(request, 200, "OK"));
            } catch (Exception e) {
                events.add(e.toString());
            }
        }

        public boolean resubscribeTimeout(NIDialog d) {
            return true;
        }
    };

    /**
     * The initial SUBSCRIBE gets Event presence and Expires 60, plus a Contact built for the
     * transport that reaches the target, so the far end has an address to send NOTIFY requests
     * back to.
     */
    private SipRequest subscribe(String target, TransportInfo ti) throws Exception {
        SipRequest subscribe = request("SUBSCRIBE", target);
        subscribe.addHeader(new SipHeader("Event", "presence"), false);
        subscribe.addHeader(new SipHeader("Expires", "60"), false);
        subscribe.setContact(TransportManager.getLocalContact(ti, "alice"));
        return subscribe;
    }

    @Test
    public void subscribeAndNotifyInDialog() throws Exception {
        Sipp sipp = new Sipp("subscribe_uas.xml", null, false);
        String target = "sip:presence@127.0.0.1:" + sipp.port;
        TransportInfo ti = TransportManager.getTI(new SipURL(target));
        SipRequest subscribe = subscribe(target, ti);
        // The trailing true starts the dialog during creation; the second test passes false and
        // starts it later.
        NIDialog dialog = NIDialog.createClientDialog(subscribe, ti, callbacks, null, true);
        // The state is checked right after the 200 arrives, so the dialog must already be OPEN by
        // the time incomingResponse reports the 200.
        assertEquals("response 200", events.poll(10, TimeUnit.SECONDS));
        assertEquals(DialogState.OPEN, dialog.getState());
        assertEquals("NOTIFY active", events.poll(10, TimeUnit.SECONDS));
        assertEquals("NOTIFY terminated", events.poll(10, TimeUnit.SECONDS));
        assertEquals(0, sipp.waitFor());
        // Termination after "NOTIFY terminated" finishes on stack threads, so the test polls up to
        // 100 times at 50 ms (about 5 seconds) until the state is TERMINATED and the ids are
        // empty, then asserts both.
        for (int i = 0; i < 100 && (dialog.getState() != DialogState.TERMINATED || !dialog.isIdsEmpty()); i++) {
            Thread.sleep(50);
        }
        assertEquals(DialogState.TERMINATED, dialog.getState());
        assertTrue(dialog.isIdsEmpty());
    }

    @Test
    public void challengedSubscribeIsRetriedAndTheDialogCSeqGoesOn() throws Exception {
        Sipp sipp = new Sipp("subscribe_auth_uas.xml", null, false);
        String target = "sip:presence@127.0.0.1:" + sipp.port;
        TransportInfo ti = TransportManager.getTI(new SipURL(target));
        NIDialog dialog = NIDialog.createClientDialog(subscribe(target, ti), ti, callbacks, null, false);
        // The callback ignores the realm, so every realm gets the same credentials.
        dialog.setClientAuthenticationCallbacks(realm -> new SecurityTriad("alice", "alice", "secret"));
        dialog.startClientDialog();
        // Only "response 200" is expected first, so the challenge must be answered inside the
        // dialog without being reported to incomingResponse.
        assertEquals("response 200", events.poll(10, TimeUnit.SECONDS));
        // The unsubscribe sets only its method, Event and Expires; From, To, Call-ID and a CSeq
        // that follows the retried SUBSCRIBE are left to the dialog.
        SipRequest unsubscribe = new SipRequest();
        unsubscribe.setMethod("SUBSCRIBE");
        unsubscribe.addHeader(new SipHeader("Event", "presence"), false);
        unsubscribe.addHeader(new SipHeader("Expires", "0"), false);
        dialog.createClientTransaction(unsubscribe, true, null);
        // The state is read as soon as createClientTransaction returns, with no wait for a
        // response, so sending Expires 0 must itself move the dialog to TERMINATED.
        assertEquals(DialogState.TERMINATED, dialog.getState());
        assertEquals(0, sipp.waitFor());
    }
}
