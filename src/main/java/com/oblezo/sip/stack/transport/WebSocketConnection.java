package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/**
 * A client WebSocket connection carrying SIP (RFC 7118): the upgrade asks for the "sip"
 * subprotocol, each text (or binary) frame holds one SIP message. Frames are read by the
 * WebSocket client's own thread; run() starts the ping/pong keep-alive.
 */
public class WebSocketConnection extends Connection implements Runnable {
    private final ListenPoint listenPoint;
    private final Client client;

    public WebSocketConnection(TransportInfo ti) {
        super(ti.getCurrentAddressTransport(), false, WebSocketTransport.idGenerator.incrementAndGet(), "sip");
        state = OPENING;
        transportInfo = ti;
        ti.setConnection(this);
        remoteHost = ti.getCurrentAddress().getAddress();
        remotePort = ti.getCurrentAddress().getPort();
        listenPoint = ti.getCurrentAddressListenPoint();
        localHost = listenPoint.getAddress();
        // the name the target was resolved from, else the address literal
        String text = remoteHost.toString();
        // InetAddress.toString() gives "name/literal", with an empty name when the address was not
        // resolved from a name, so the text before '/' is the host name or empty.
        String host = text.substring(0, text.indexOf('/'));
        if (host.length() == 0) {
            host = remoteHost.getHostAddress();
            // An IPv6 literal must be bracketed in a URI authority, or its colons would be read as
            // the port separator.
            if (remoteHost instanceof Inet6Address) {
                host = "[" + host + "]";
            }
        }
        // The port is always written out and the path is "/"; the inherited tls flag selects wss
        // instead of ws.
        URI uri = URI.create((tls ? "wss://" : "ws://") + host + ":" + remotePort + "/");
        client = new Client(uri);
    }

    void openConnection() throws Exception {
        // The socket factory has to be in place before connectBlocking, because the library opens
        // the socket during connect.
        if (tls) {
            client.setSocketFactory(TlsTransport.getClientSSLSocketFactory());
        }
        // connectBlocking returns false when the connect or the upgrade fails or the timeout runs
        // out; that becomes an IOException and state stays OPENING.
        if (!client.connectBlocking(WebSocketTransport.connectionTimeout, TimeUnit.MILLISECONDS)) {
            throw new IOException("WebSocket upgrade failed: " + this);
        }
        // The local port exists only once the socket is open, and state turns OPEN only after
        // localPort is set.
        localPort = client.getLocalSocketAddress(client.getConnection()).getPort();
        state = OPEN;
    }

    public void run() {
        // Starts the first keep-alive round; onWebsocketPong restarts it with the same intervals
        // on every pong.
        startCRLFKeepAlive(WebSocketTransport.keepAliveSendPingMs, WebSocketTransport.keepAliveWaitPongMs);
    }

    void write(SipMessage msg) throws SipException {
        byte[] data = msg.getMessageAsBytes();
        try {
            // A strict UTF-8 decoder throws on malformed bytes instead of replacing them, so valid
            // UTF-8 goes out as a text frame and anything else falls back to a binary frame with
            // the bytes unchanged.
            client.send(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString());
        } catch (CharacterCodingException e) {
            client.send(data);
        }
        // Counted and logged only after send returns; the log text is decoded leniently, so
        // invalid bytes show as replacement characters.
        WebSocketTransport.sendMessagesNumber.getAndIncrement();
        if (WebSocketTransport.logSend.isDebugEnabled()) {
            WebSocketTransport.logSend.debug(printSendMessage(new String(data, StandardCharsets.UTF_8)));
        }
    }

    @Override
    void write(byte[] data) {
        // Always a binary frame, without the counter or send log that write(SipMessage) adds.
        client.send(data);
    }

    /**
     * The keep-alive of WebSocket is a ping frame (RFC 6455 §5.5.2), answered by a pong frame.
     */
    @Override
    public void sendPing() {
        try {
            // Any failure, runtime errors included, closes the connection instead of propagating.
            client.sendPing();
        } catch (Throwable t) {
            log.error("send PING error " + name, t);
            closeStreams();
        }
    }

    @Override
    void closeStreams() {
        // Before the upgrade succeeds the connection is closed here directly; once open,
        // client.close() leads to onClose, which calls closeConnection().
        if (state == OPENING) {
            closeConnection();
        } else {
            client.close();
        }
    }

    @Override
    void closeConnection() {
        // The check-and-set is atomic, so only the first caller stops the keep-alive and closes
        // the client; the client.close() below triggers onClose, which re-enters and returns at
        // the CLOSED check.
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
        }
        stopCRLFKeepAlive();
        client.close();
        WebSocketTransport.logConn.debug("closed " + this);
    }

    void received(byte[] data) {
        SipMessage msg;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            msg = SipMessage.parseHeaders(in, false);
            // A null result means the frame held no message, and the frame is dropped silently.
            if (msg == null) {
                return;
            }
            // The body is read from the same stream, starting where the headers ended.
            msg.parseBody(in);
            msg.lock();
            msg.messageCheck();
            WebSocketTransport.receiveMessagesNumber.getAndIncrement();
            if (WebSocketTransport.logRecv.isDebugEnabled()) {
                WebSocketTransport.logRecv.debug(printReceivedMessage(msg.toString()));
            }
            // Each message gets a fresh TransportInfo tied to this connection, its remote address
            // and its listen point.
            TransportInfo ti = new TransportInfo(remoteHost, remotePort, listenPoint);
            ti.setConnection(this);
            if (msg.isRequest()) {
                // Only requests go through checkViaReceived, with the address the frame came from.
                TransportManager.checkViaReceived((SipRequest) msg, ti);
            }
            TransportManager.threadPoolIncomingMessage(msg, ti);
        } catch (Exception e) {
            // Any parse or check error is logged and the message dropped; no reply is sent from
            // here.
            WebSocketTransport.logRecv.error("Bad message " + this + ": " + e.getMessage());
        }
    }

    private class Client extends WebSocketClient {
        Client(URI uri) {
            // Draft_6455 with no extensions and the single protocol "sip", so the upgrade offers
            // only that subprotocol; null adds no extra HTTP headers.
            super(uri, new Draft_6455(Collections.emptyList(),
                    Collections.<IProtocol>singletonList(new Protocol("sip"))), null, WebSocketTransport.connectionTimeout);
            // 0 turns off the library's own lost-connection ping timer, leaving liveness to
            // sendPing() and the pong handler.
            setConnectionLostTimeout(0);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received(message.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Copies only the remaining bytes, from the buffer's current position.
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            received(data);
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            startCRLFKeepAlive(WebSocketTransport.keepAliveSendPingMs, WebSocketTransport.keepAliveWaitPongMs);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Every close, local or remote, ends here, and closeConnection() ignores the repeat.
            WebSocketConnection.this.closeConnection();
        }

        @Override
        public void onError(Exception ex) {
            // Errors are only logged; closing is left to onClose.
            WebSocketTransport.logConn.error("WebSocket error " + WebSocketConnection.this + ": " + ex);
        }
    }
}
