package com.oblezo.sip.resolver;

import java.net.InetAddress;

/**
 * One target found by a SIP DNS lookup (RFC 3263): transport, address and port.
 */
public class Location {
    private final String transport;
    private final InetAddress address;
    private final int port;

    public Location(String transport, InetAddress address, int port) {
        this.transport = transport;
        this.address = address;
        this.port = port;
    }

    /**
     * udp, tcp, tls, ws or wss, in any case.
     */
    public String getTransport() {
        return transport;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
