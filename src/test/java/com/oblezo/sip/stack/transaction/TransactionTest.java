/*
 * Drives client and server transactions over loopback: a REGISTER retried after a 401,
 * retransmission and timeout of an OPTIONS client transaction over UDP, a server transaction
 * absorbing retransmitted requests, a reliable 180 acknowledged by PRACK before the 200, and a
 * CANCEL ending a pending INVITE. Inherited helpers build and send requests, a Recorder yields
 * each response or "timeout", and nextRequest hands over a transaction with its request; udpPeer
 * acts as a minimal UDP server that counts copies of one request.
 */
package com.oblezo.sip.stack.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.peer.Sipp;
import com.oblezo.sip.stack.StackTestBase;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.PrackUtil;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.junit.Test;

/**
 * Client and server transactions (RFC 3261 §17) and PRACK (RFC 3262) against SIPp on 127.0.0.1; the
 * UDP retransmission and timer tests use a plain datagram socket as the peer.
 */
public class TransactionTest extends StackTestBase {

    @Test
    public void registerAnswered401Then200() throws Exception {
        Sipp sipp = new Sipp("register_401.xml", null, false);
        String target = "sip:127.0.0.1:" + sipp.port;
        SipRequest register = request("REGISTER", target);
        // The Contact is built from the transport info chosen for the target, so it names the
        // local address used to reach SIPp.
        register.setContact(TransportManager.getLocalContact(TransportManager.getTI(new com.oblezo.sip.stack.message.SipURL(target)), "alice"));
        Recorder rec = send(register, target);
        SipResponse challenge = (SipResponse) rec.next();
        assertEquals(401, challenge.getStatusCode());
        // The callback gives credentials for any realm; the rebuilt request is sent through a new
        // client transaction and must get the 200.
        SipRequest again = new AuthPass().rebuildRequestWithAuthentication(register, 0, challenge, (ClientAuthenticationCallbacks) realm -> new SecurityTriad("alice", "alice", "secret"));
        assertEquals(200, code(send(again, target).next()));
        assertEquals(0, sipp.waitFor());
    }

    /** a datagram peer that answers 200 to the given copy of a request (0: never) */
    private static int[] udpPeer(DatagramSocket s, int answerAt) throws Exception {
        int copies = 0;
        String branch = null;
        // The timeout applies to each receive, so the loop ends after 4 s (never answering) or 5 s
        // without a datagram, and the count so far is returned.
        s.setSoTimeout(answerAt == 0 ? 4000 : 5000);
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
                s.receive(p);
                SipRequest r = (SipRequest) SipMessage.parseHeaders(new ByteArrayInputStream(p.getData(), 0, p.getLength()), false);
                // Every copy must carry the first copy's branch, showing they are retransmissions
                // of one transaction, not new requests.
                if (branch == null) {
                    branch = r.getVia(true).getBranch();
                }
                assertEquals(branch, r.getVia(true).getBranch());
                // copies is incremented before the comparison and is at least 1, so with answerAt
                // 0 no answer is ever sent.
                if (++copies == answerAt) {
                    // The 200 goes back to the datagram's source address rather than the address
                    // in the Via.
                    byte[] ok = ServerTransaction.createResponse(r, 200, "OK").getMessageAsBytes();
                    s.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
                    return new int[]{copies};
                }
            }
        } catch (java.net.SocketTimeoutException e) {
            return new int[]{copies};
        }
    }

    @Test
    public void udpRetransmissionUntilAnswered() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, local)) {
            String target = "sip:127.0.0.1:" + s.getLocalPort();
            Recorder rec = send(request("OPTIONS", target), target);
            // Exactly three copies arrive before the answer, and the 200 sent after the second
            // retransmission still completes the client transaction.
            assertEquals(3, udpPeer(s, 3)[0]);
            assertEquals(200, code(rec.next()));
        }
    }

    @Test
    public void serverTransactionAnswersOnceForRetransmissions() throws Exception {
        Sipp sipp = new Sipp("options_uac.xml", "127.0.0.1:" + port, false);
        Object[] req = nextRequest();
        assertEquals("OPTIONS", ((SipRequest) req[1]).getMethod());
        // Holding the answer for 1.2 s gives the UDP peer time to retransmit; requests.poll()
        // returning null afterwards shows no copy was handed up as a new request.
        Thread.sleep(1200);
        answer(req, 200);
        assertEquals(0, sipp.waitFor());
        assertNull(requests.poll());
    }

    @Test
    public void reliableProvisionalResponseAndPrack() throws Exception {
        Sipp sipp = new Sipp("prack_uac.xml", "127.0.0.1:" + port, false);
        Object[] req = nextRequest();
        ServerInviteTransaction st = (ServerInviteTransaction) req[0];
        // The server dialog is built from the INVITE's transaction; the empty lambda ignores its
        // callback.
        Dialog dialog = Dialog.createServerDialog(st, d -> { });
        SipResponse ringing = ServerTransaction.createResponse((SipRequest) req[1], 180, "Ringing");
        // The To header is cloned, tagged bob1 and set back, so the 180 carries the tag that
        // identifies this dialog.
        com.oblezo.sip.stack.message.To to = (com.oblezo.sip.stack.message.To) ringing.getTo().clone();
        to.setTag("bob1");
        ringing.setTo(to);
        ringing.setContact(TransportManager.getLocalContact(st.getInitialRequestTI(), "bob"));
        dialog.sendResponse(ringing);
        // After the 180 the dialog is still OPENING, not OPEN.
        assertEquals(DialogState.OPENING, dialog.getState());
        PrackUtil.ServerUnackPRList unack = (PrackUtil.ServerUnackPRList) dialog.getReliablePRData();
        // Polls up to 100 times 50 ms, 5 s in all, until the first reliable provisional is no
        // longer unacknowledged, that is, until its PRACK arrived.
        for (int i = 0; i < 100 && unack.isFirstRespUnack(); i++) {
            Thread.sleep(50);
        }
        assertTrue(!unack.isFirstRespUnack());
        Thread.sleep(300);
        // The 200 reuses the 180's tagged To and Contact so it belongs to the same dialog; once
        // SIPp finishes, the dialog must be OPEN and the transaction CONFIRMED.
        SipResponse ok = ServerTransaction.createResponse((SipRequest) req[1], 200, "OK");
        ok.setTo(ringing.getTo());
        ok.setContact(ringing.getContact(true));
        dialog.sendResponse(ok);
        assertEquals(0, sipp.waitFor());
        assertEquals(DialogState.OPEN, dialog.getState());
        assertEquals(TransactionState.CONFIRMED, st.getState());
        dialog.close();
    }

    // error paths

    @Test
    public void timerFiresWhenNoAnswerComes() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, local)) {
            String target = "sip:127.0.0.1:" + s.getLocalPort();
            Recorder rec = send(request("OPTIONS", target), target);
            int copies = udpPeer(s, 0)[0];
            // The client transaction reports the string "timeout" instead of a response.
            assertEquals("timeout", rec.next());
            // 0, 100, 300, 700, 1100, ... 2700 ms: resent until the 3 s timer
            assertTrue("copies " + copies, copies >= 4 && copies <= 9);
        }
    }

    @Test
    public void cancelEndsAnUnansweredInvite() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, local)) {
            // The Via names the raw socket, so every response to this INVITE and to the CANCEL
            // built from it is sent there.
            SipRequest invite = request("INVITE", "sip:bob@127.0.0.1:" + port);
            invite.setVias(new com.oblezo.sip.stack.message.Via[]{new com.oblezo.sip.stack.message.Via("UDP", "127.0.0.1", s.getLocalPort())});
            // A fixed branch is copied into the cloned CANCEL, and the shared branch is what ties
            // a CANCEL to its INVITE.
            invite.getVia(true).setBranch("z9hG4bKcancel1");
            invite.addHeader(new com.oblezo.sip.stack.message.SipHeader("Max-Forwards", "70"), false);
            byte[] b = invite.getMessageAsBytes();
            s.send(new DatagramPacket(b, b.length, local, port));
            assertEquals("INVITE", ((SipRequest) nextRequest()[1]).getMethod());
            SipRequest cancel = (SipRequest) invite.clone();
            // The clone keeps the INVITE's Request-URI, Via, Call-ID and tags; only the method and
            // the CSeq change.
            cancel.setMethod("CANCEL");
            cancel.setCSeq(new com.oblezo.sip.stack.message.CSeq(1, "CANCEL"));
            b = cancel.getMessageAsBytes();
            s.send(new DatagramPacket(b, b.length, local, port));
            s.setSoTimeout(5000);
            StringBuilder got = new StringBuilder();
            // Reads until both a 487 and a 200 OK have been seen, tagging each first line CANCEL
            // or INVITE by whether the datagram mentions CANCEL; five seconds of silence ends the
            // test with a SocketTimeoutException.
            while (got.indexOf("487") < 0 || got.indexOf("200 OK") < 0) {
                DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
                s.receive(p);
                String text = new String(p.getData(), 0, p.getLength());
                got.append(text.substring(0, text.indexOf('\r'))).append(text.contains("CANCEL") ? " CANCEL\n" : " INVITE\n");
            }
            assertTrue(got.toString(), got.indexOf("200 OK CANCEL") >= 0 && got.indexOf("487 Request Terminated INVITE") >= 0);
        }
    }
}
