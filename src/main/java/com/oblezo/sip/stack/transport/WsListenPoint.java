package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

/**
 * The local address that WebSocket connections (client side, RFC 7118) go out from; no server
 * socket.
 */
public class WsListenPoint extends ListenPoint {
    public WsListenPoint(InetAddress host, int port) {
        localHost = host;
        localPort = port;
    }

    @Override
    public Transport getTransport() {
        return Transport.WS;
    }

    @Override
    public Object getSocket() {
        return null;
    }
}
