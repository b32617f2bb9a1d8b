/*
 * Immutable value of a transport, an address and a port, usable as an equality and hash key.
 */
package com.oblezo.sip.stack.transport;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * A transport address: transport, IP address and port. Port 0 in the configuration means "search a
 * free port".
 */
public class TransportHostPort {
    private final Transport transport;
    private final InetAddress address;
    private final int port;

    public TransportHostPort(Transport transport, InetAddress address, int port) {
        this.transport = transport;
        this.address = address;
        this.port = port;
    }

    public Transport getTransport() {
        return transport;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public boolean isIPv6() {
        return address instanceof Inet6Address;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TransportHostPort)) {
            return false;
        }
        TransportHostPort o = (TransportHostPort) obj;
        // All three parts must match, so UDP and TCP on the same address and port are different
        // values. address must not be null here or in hashCode.
        return transport == o.transport && port == o.port && address.equals(o.address);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal values hash alike.
        return (address.hashCode() * 31 + port) * 31 + transport.hashCode();
    }

    @Override
    public String toString() {
        return transport.name() + '/' + address.getHostAddress() + ':' + port;
    }
}
