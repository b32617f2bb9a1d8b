/*
 * Base for a bound local address, port and transport. Subclasses supply the transport and the
 * socket. Two listen points are equal when transport, port and raw IP bytes all match, and
 * hashCode mixes the address hash with the port. The static toString formats an array, writing
 * "null" for empty slots.
 */
package com.oblezo.sip.stack.transport;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public abstract class ListenPoint {
    InetAddress localHost;
    int localPort;
    boolean isClosed;
    public InetSocketAddress getSocketAddress() {
        return new InetSocketAddress(localHost, localPort);
    }
    public InetAddress getAddress() {
        return localHost;
    }
    public int getPort() {
        return localPort;
    }
    public boolean isClosed() {
        return isClosed;
    }
    public void close() {
        isClosed = true;
    }
    public abstract Transport getTransport();
    public abstract Object getSocket();

    public boolean isIPv6() {
        return localHost instanceof Inet6Address;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        // Any non-ListenPoint, including null, is unequal.
        if (obj instanceof ListenPoint == false) {
            return false;
        }
        ListenPoint k = (ListenPoint)obj;
        ret =
            getTransport() == k.getTransport() &&
            localPort == k.localPort &&
            equalsLocalHost(k);
        return ret;
    }

    /**
     * Byte-level comparison ignores host names carried by the InetAddress objects, so two
     * addresses for the same IP compare equal.
     */
    public boolean equalsLocalHost(ListenPoint k) {
        // compare raw IP bytes
        return Arrays.equals(localHost.getAddress(), k.localHost.getAddress());
    }

    @Override
    public int hashCode() {
        // Transport is left out of the hash. Equal points still hash alike; points on different
        // transports with the same address and port share a bucket.
        int x = localHost != null ? localHost.hashCode() : 0;
        return x * 17 + localPort;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTransport().name());
        sb.append('/');
        sb.append(localHost.getHostAddress());
        sb.append(':');
        sb.append(localPort);
        if (isClosed) {
            sb.append(" (closed)");
        }
        return sb.toString();
    }
    public static String toString(ListenPoint a[]) {
        if (a == null) {
            return "null instead array of listen points";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i=0; i<a.length; i++) {
            ListenPoint it = a[i];
            if (it == null) {
                sb.append("null");
            } else {
                sb.append(it.toString());
            }
            if (i != a.length - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
