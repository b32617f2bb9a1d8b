/*
 * Each text frame is parsed as one whole SIP message. A request is counted and answered with 200
 * OK in one text frame, other messages are ignored, and a frame that fails to parse closes that
 * connection.
 */
package com.oblezo.sip.peer;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ServerTransaction;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

/**
 * Test peer: a SIP-over-WebSocket server (RFC 7118) on 127.0.0.1 that accepts only the "sip"
 * subprotocol and answers each request with 200 OK.
 */
public class WsPeer extends WebSocketServer {
    public final AtomicInteger requests = new AtomicInteger();

    public WsPeer(int port) {
        super(new InetSocketAddress("127.0.0.1", port), Collections.<Draft>singletonList(
                new Draft_6455(Collections.emptyList(), Collections.<IProtocol>singletonList(new Protocol("sip")))));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8));
            SipMessage msg = SipMessage.parseHeaders(in, false);
            msg.parseBody(in);
            if (msg.isRequest()) {
                requests.incrementAndGet();
                byte[] resp = ServerTransaction.createResponse((SipRequest) msg, 200, "OK").getMessageAsBytes();
                conn.send(new String(resp, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            conn.close();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
