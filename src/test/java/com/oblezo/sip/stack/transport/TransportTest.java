/*
 * Tests the transports over loopback: listen points moved and released on stop, SRV and A
 * resolution falling over to the next target, OPTIONS over UDP, TCP, TLS and WebSocket, CRLF
 * keep-alive on TCP, message counters, a 400 for a malformed request, and reconnection after the
 * peer closes. configure adds TLS and WS listen points beside the inherited ones, and each peer's
 * fields set how it behaves.
 */
package com.oblezo.sip.stack.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.peer.Sipp;
import com.oblezo.sip.peer.StreamPeer;
import com.oblezo.sip.peer.WsPeer;
import com.oblezo.sip.stack.StackTestBase;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.util.SipConfiguration;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.xbill.DNS.Type;

/**
 * Transports on 127.0.0.1: up/down and re-bind, DNS with failover, UDP/TCP (SIPp), TLS and
 * WebSocket (stand-in peers), CRLF keep-alive, statistics, then the error paths.
 */
public class TransportTest extends StackTestBase {
    private int tlsPort;

    @Override
    protected void configure() throws Exception {
        // TLS listens on a port picked in advance while WS gets 0, and the key store StreamPeer
        // uses is added as trusted for TLS.
        tlsPort = Sipp.freePort();
        SipConfiguration.addListenPoint(Transport.TLS, local, tlsPort);
        SipConfiguration.addListenPoint(Transport.WS, local, 0);
        SipConfiguration.addTlsTrusted(StreamPeer.keyStore().getPath(), StreamPeer.STORE_PASS);
    }

    @Test
    public void transportUpDownAndRebindOnNetworkChange() throws Exception {
        // Four listen points in all, two of them the TLS and WS points added in configure.
        assertEquals(4, TransportManager.getListenPoints().length);
        int newPort = Sipp.freePort();
        // Both calls must succeed, moving the UDP listen point from port to newPort.
        assertTrue(TransportManager.removeListenPoint(Transport.UDP, local, port));
        assertTrue(TransportManager.addListenPoint(Transport.UDP, local, newPort));
        // Binding on the old port throws unless the stack has let it go, so this line is itself
        // the check.
        new DatagramSocket(port, local).close();
        Sipp sipp = new Sipp("options_uas.xml", null, false);
        // The OPTIONS now leaves from the new port and must still get its 200.
        Recorder rec = send(request("OPTIONS", "sip:bob@127.0.0.1:" + sipp.port), "sip:127.0.0.1:" + sipp.port);
        assertEquals(200, code(rec.next()));
        assertEquals(0, sipp.waitFor());
        // After stop the manager reports not initialized, and both the new UDP port and the TCP
        // port on the old number can be bound again.
        ua.stop();
        assertFalse(TransportManager.isInitialized());
        new DatagramSocket(newPort, local).close();
        new ServerSocket(port, 1, local).close();
    }

    @Test
    public void resolveTargetWithFailover() throws Exception {
        StreamPeer peer = new StreamPeer(false);
        int deadPort = Sipp.freePort();
        // SRV data reads priority, weight, port, target: sip1 on deadPort has the lower value 10
        // and is tried first, sip2 on the peer's port has 20.
        dns.add("_sip._tcp.example.test.", Type.SRV, "20 0 " + peer.port + " sip2.example.test.");
        dns.add("_sip._tcp.example.test.", Type.SRV, "10 0 " + deadPort + " sip1.example.test.");
        dns.add("sip1.example.test.", Type.A, "127.0.0.1");
        dns.add("sip2.example.test.", Type.A, "127.0.0.1");
        TransportInfo ti = TransportManager.getTI(new SipURL("sip:bob@example.test;transport=tcp"));
        // Resolution alone selects the dead port; only after sending there fails does the current
        // address move to the peer's port, where the 200 comes from.
        assertEquals(deadPort, ti.getCurrentAddress().getPort());
        Recorder rec = new Recorder();
        ClientTransaction.create(request("OPTIONS", "sip:bob@example.test"), ti, rec, true, null);
        assertEquals(200, code(rec.next()));
        assertEquals(peer.port, ti.getCurrentAddress().getPort());
        peer.close();
    }

    @Test
    public void sendAndReceiveOverUdpAndTcp() throws Exception {
        // One SIPp scenario runs over UDP and then over TCP, the latter chosen by transport=tcp in
        // the target URI.
        for (boolean tcp : new boolean[]{false, true}) {
            Sipp sipp = new Sipp("options_uas.xml", null, tcp);
            String target = "sip:bob@127.0.0.1:" + sipp.port + (tcp ? ";transport=tcp" : "");
            assertEquals(200, code(send(request("OPTIONS", target), target).next()));
            assertEquals(0, sipp.waitFor());
        }
    }

    @Test
    public void sendAndReceiveOverTlsAndWebSocket() throws Exception {
        StreamPeer tls = new StreamPeer(true);
        String target = "sip:bob@127.0.0.1:" + tls.port + ";transport=tls";
        assertEquals(200, code(send(request("OPTIONS", target), target).next()));
        tls.close();
        WsPeer ws = new WsPeer(Sipp.freePort());
        ws.start();
        Thread.sleep(300);
        target = "sip:bob@127.0.0.1:" + ws.getPort() + ";transport=ws";
        assertEquals(200, code(send(request("OPTIONS", target), target).next()));
        // Exactly one request reached the WebSocket peer.
        assertEquals(1, ws.requests.get());
        ws.stop();
    }

    @Test
    public void crlfKeepAliveKeepsAnsweringPeerAndClosesSilentOne() throws Exception {
        // Keep-alive is switched on before either peer exists, so both connections below are made
        // with it.
        TcpTransport.setCRLFKeepAlive(true, 200, 200);
        for (boolean pong : new boolean[]{true, false}) {
            StreamPeer peer = new StreamPeer(false);
            // Both peers stay silent on requests; pong decides whether CRLF pings are answered.
            // The answering peer's connection must survive 1.5 s, the other's must close within 5
            // s.
            peer.silent = true;
            peer.pong = pong;
            TransportInfo ti = TransportManager.getTI(new SipURL("sip:127.0.0.1:" + peer.port + ";transport=tcp"));
            ClientTransaction.create(request("OPTIONS", "sip:bob@127.0.0.1"), ti, new Recorder(), true, null);
            CountDownLatch closed = new CountDownLatch(1);
            assertTrue(TransportManager.setConnectionClosedCallback(t -> closed.countDown(), ti));
            assertEquals(!pong, closed.await(pong ? 1500 : 5000, TimeUnit.MILLISECONDS));
            String seen = new String(peer.raw.toByteArray(), StandardCharsets.UTF_8);
            assertTrue(seen.endsWith("\r\n\r\n"));
            // Everything after the first blank line, which ends the OPTIONS, is counted in
            // four-character pings: 12 trailing characters mean 3 pings. The answering peer must
            // see at least three, the silent one exactly one before the close.
            int pings = (seen.length() - seen.indexOf("\r\n\r\n") - 4) / 4;
            assertTrue("pings " + pings, pong ? pings >= 3 : pings == 1);
            // A second registration is expected to return true for the answering peer and false
            // once the silent peer's connection has closed.
            assertEquals(pong, TransportManager.setConnectionClosedCallback(t -> { }, ti));
            peer.close();
        }
    }

    @Test
    public void transportStatistics() throws Exception {
        // Counters for both directions are cleared, so the one exchange below counts exactly one
        // UDP message sent, one received and none on TCP.
        TransportManager.clearMessagesNumber(null, true);
        TransportManager.clearMessagesNumber(null, false);
        Sipp sipp = new Sipp("options_uas.xml", null, false);
        String target = "sip:bob@127.0.0.1:" + sipp.port;
        assertEquals(200, code(send(request("OPTIONS", target), target).next()));
        assertEquals(1, TransportManager.getMessagesNumber(Transport.UDP, true));
        assertEquals(1, TransportManager.getMessagesNumber(Transport.UDP, false));
        assertEquals(0, TransportManager.getMessagesNumber(Transport.TCP, false));
        UdpTransport.queue.threadTerminator();
        // After threadTerminator the parser statistics must hold STATISTICS_SIZE space-separated
        // fields.
        assertEquals(UdpQueue.STATISTICS_SIZE, UdpTransport.queue.getRunningUdpParsersStatistics().split(" ").length);
        assertEquals(0, sipp.waitFor());
    }

    // error paths

    @Test
    public void garbageRequestIsAnswered400() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, local)) {
            s.setSoTimeout(5000);
            // The request has a Via but no From, To, Call-ID or CSeq; the 400 must come back to
            // the Via's port, the test socket.
            byte[] bad = ("OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort()
                    + ";branch=z9hG4bKbad\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(bad, bad.length, local, port));
            DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
            s.receive(p);
            assertTrue(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).startsWith("SIP/2.0 400"));
        }
    }

    @Test
    public void closedConnectionIsOpenedAgain() throws Exception {
        StreamPeer peer = new StreamPeer(false);
        // The peer closes the TCP connection after answering.
        peer.closeAfterAnswer = true;
        String target = "sip:bob@127.0.0.1:" + peer.port + ";transport=tcp";
        TransportInfo ti = TransportManager.getTI(new SipURL(target));
        Recorder rec = new Recorder();
        ClientTransaction.create(request("OPTIONS", target), ti, rec, true, null);
        CountDownLatch closed = new CountDownLatch(1);
        assertTrue(TransportManager.setConnectionClosedCallback(t -> closed.countDown(), ti));
        assertEquals(200, code(rec.next()));
        // The close callback must fire within 5 s; the next OPTIONS then opens a new connection,
        // so the peer counts two.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(200, code(send(request("OPTIONS", target), target).next()));
        assertEquals(2, peer.connections.get());
        peer.close();
    }
}
