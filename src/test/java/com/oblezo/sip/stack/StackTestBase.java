/*
 * Builds a fresh SIP stack around each JUnit test and gives subclasses helpers to drive it.
 * startStack clears the static SipConfiguration and then sets short client timers. It binds UDP
 * and TCP listen points on one port, names a local DnsPeer as the DNS server, lets configure add
 * more settings, and starts a SipUserAgent. That agent's handler puts every request it is given
 * into requests as a triple. A test either takes those triples with nextRequest and replies with
 * answer, or sends its own request with send and reads the outcome from the returned Recorder.
 */
package com.oblezo.sip.stack;

import com.oblezo.sip.peer.DnsPeer;
import com.oblezo.sip.peer.Sipp;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the stack through SipUserAgent on 127.0.0.1 (UDP and TCP on one free port) with short
 * timers and the DNS stand-in as its server; requests that start something new land in requests.
 */
public abstract class StackTestBase {
    protected InetAddress local;
    protected int port;
    protected DnsPeer dns;
    protected SipUserAgent ua;
    /**
     * Each entry is {ServerTransaction, SipRequest, TransportInfo} in that order, as added by the
     * handler in startStack; answer depends on indexes 0 and 1. Stack threads fill the queue and
     * the test thread drains it, so it is a blocking queue.
     */
    protected final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<Object[]>();

    @Before
    public void startStack() throws Exception {
        local = InetAddress.getByName("127.0.0.1");
        // SipConfiguration is static and outlives a test, so it is cleared first; without this,
        // listen points and params from the previous test would still be set.
        SipConfiguration.clear();
        SipConfiguration.setClientFirstRetransmission(100);
        SipConfiguration.setClientMaxRetransmission(400);
        SipConfiguration.setClientResponseTimeout(3000);
        SipConfiguration.setTlsKeyStoreProvider(null);
        SipConfiguration.setTlsKeyStoreFormat("PKCS12");
        SipConfiguration.setTlsCertStoreFormat("PKCS12");
        // UDP and TCP share this one port, and subclasses read port to address the stack.
        port = Sipp.freePort();
        SipConfiguration.addListenPoint(Transport.UDP, local, port);
        SipConfiguration.addListenPoint(Transport.TCP, local, port);
        dns = new DnsPeer();
        // The list holds a single "host:port" entry, the DnsPeer that was just opened, so its port
        // must be known before the agent is built.
        SipConfiguration.addParam(SipUserAgent.DNS_SERVERS_PARAM, new String[]{"127.0.0.1:" + dns.port});
        // configure runs after all defaults and before the agent is constructed, so an override
        // can replace or add settings that the start will use.
        configure();
        // The handler only queues the request, so nothing answers it until a test calls answer
        // with the entry taken from requests.
        ua = new SipUserAgent((st, req, ti) -> requests.add(new Object[]{st, req, ti}));
        ua.start();
    }

    /** more settings before the start */
    protected void configure() throws Exception {
    }

    @After
    public void stopStack() {
        ua.stop();
        dns.close();
    }

    protected static SipRequest request(String method, String uri) throws Exception {
        SipRequest r = new SipRequest();
        r.setMethod(method);
        r.setRequestURL(new SipURL(uri));
        From from = new From(new NameAddress(new SipURL("sip:alice@127.0.0.1")));
        from.setTag(SipUtil.nextRandomString(8));
        r.setFrom(from);
        r.setTo(new To(new NameAddress(new SipURL(uri))));
        r.setCallId(SipUtil.nextRandomString(16));
        r.setCSeq(new CSeq(1, method));
        return r;
    }

    /**
     * Records what a client transaction reports: responses, "timeout" and "error" events.
     */
    public static class Recorder implements ClientTransactionCallbacks {
        public final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        public void responseTimeout(ClientTransaction ctx) {
            events.add("timeout");
        }

        public void proceedingTimeout(ClientTransaction ctx) {
            // proceedingTimeout records the same "timeout" string as responseTimeout, so the two
            // cases look alike in events.
            events.add("timeout");
        }

        public void transportError(ClientTransaction ctx, Throwable e) {
            events.add("error");
        }

        public void response(ClientTransaction ctx, SipResponse response, TransportInfo ti) {
            events.add(response);
        }

        /**
         * Always allows the send and records nothing.
         */
        public boolean preSend(ClientTransaction ctx, SipRequest request, TransportInfo ti) {
            return true;
        }

        /** the next final response, or the event that ended the transaction */
        public Object next() throws InterruptedException {
            while (true) {
                // A poll that waits 15 seconds with no event returns null, which is not a
                // SipResponse, so next returns null. Provisional responses are skipped: a 100
                // followed by a 200 yields the 200.
                Object e = events.poll(15, TimeUnit.SECONDS);
                if (!(e instanceof SipResponse) || !((SipResponse) e).isStatusCode1xx()) {
                    return e;
                }
            }
        }
    }

    /** sends a request in a new client transaction */
    protected Recorder send(SipRequest r, String target) throws Exception {
        Recorder rec = new Recorder();
        // The transport info comes from the target, which may differ from the request URI; rec is
        // the callback object, so every event of this transaction lands in rec.events.
        ClientTransaction.create(r, com.oblezo.sip.stack.transport.TransportManager.getTI(new SipURL(target)), rec, true, null);
        return rec;
    }

    protected static int code(Object event) {
        // -1 marks anything that is not a response ("timeout", "error" or a null from a timed-out
        // poll), so a status assertion fails cleanly instead of throwing a ClassCastException.
        return event instanceof SipResponse ? ((SipResponse) event).getStatusCode() : -1;
    }

    protected Object[] nextRequest() throws InterruptedException {
        // Returns null if no request arrives within 15 seconds; passing that null to answer would
        // then throw NullPointerException.
        return requests.poll(15, TimeUnit.SECONDS);
    }

    protected static void answer(Object[] request, int code) throws Exception {
        ServerTransaction st = (ServerTransaction) request[0];
        // The reason phrase is always "X"; the triple must come from requests so that index 0 is
        // the transaction that owns the request at index 1.
        st.sendResponse(ServerTransaction.createResponse((SipRequest) request[1], code, "X"));
    }
}
