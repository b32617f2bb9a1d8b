/*
 * The same listen point as WsListenPoint, except that it reports Transport.WSS instead of WS.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

/**
 * As WsListenPoint, for secure WebSocket connections.
 */
public class WssListenPoint extends WsListenPoint {
    public WssListenPoint(InetAddress host, int port) {
        super(host, port);
    }

    @Override
    public Transport getTransport() {
        return Transport.WSS;
    }
}
