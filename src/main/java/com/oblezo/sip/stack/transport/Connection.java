/*
 * Base state for stream connections: TCP and TLS connections (first constructor) and WS/WSS
 * connections (second constructor). It holds the connection's state, expiry time, endpoints, a
 * display name and a keep-alive logger picked per transport. Subclasses supply write, closeStreams
 * and closeConnection. The keep-alive methods schedule a KeepAliveCRLFJob on SipTimer, and that
 * job calls back into sendPing and pongTimeout. Any failure while pinging, and any missed pong,
 * ends in closeStreams.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;

/**
 * Base class for TCP, TLS, WS connections
 *
 */
public abstract class Connection {
    /**
     * Lifecycle states run from OPENING (0) to CLOSED (4). The senders treat CLOSED as "drop and
     * look up again", and treat the two CLOSING states as transient.
     */
    static final int OPENING  = 0;
    static final int OPEN     = 1;
    static final int CLOSING1 = 2;
    static final int CLOSING2 = 3;
    static final int CLOSED   = 4;
    /**
     * The keep-alive ping is two CRLF pairs and the pong is a single CRLF pair. They are written
     * raw through write().
     */
    static final byte[] PONG = new byte[] {0x0D, 0x0A};
    static final byte[] PING = new byte[] {0x0D, 0x0A, 0x0D, 0x0A};
    /**
     * Volatile because sending threads read the state without a lock and recheck it inside
     * synchronized(connection) before opening.
     */
    volatile int state;
    /**
     * Absolute wall-clock time in milliseconds. ConnectionTable.removeExpiredLoop closes and drops
     * the connection once the current time passes it.
     */
    volatile long expireTime;
    /**
     * Holds at most one scheduled job per connection. It is replaced by startCRLFKeepAlive and
     * cleared by stopCRLFKeepAlive and pongTimeout.
     */
    volatile KeepAliveCRLFJob keepAliveCRLFJob;
    volatile ConnectionClosedCallback connectionClosedCallback;
    String name;
    TransportInfo transportInfo;
    InetAddress localHost;
    int localPort;
    InetAddress remoteHost;
    int remotePort;
    boolean tls;
    Logger log;

    int getState() {
        return state;
    }
    String getStateName() {
        switch (state) {
        case OPENING:
            return "OPENING";
        case OPEN:
            return "OPEN";
        case CLOSING1:
            return "CLOSING1";
        case CLOSING2:
            return "CLOSING2";
        case CLOSED:
            return "CLOSED";
        default:
            return "illegal state:" + state;
        }
    }
    long getTimeBeforeRemove() {
        // Whole seconds left until expiry, clamped at zero. For example, an expireTime 5500 ms
        // ahead gives 5, and one already past gives 0.
        long ret = (expireTime - System.currentTimeMillis()) / 1000;
        return (ret < 0) ? 0 : ret;
    }
    boolean openAsServer;

    // TCP connection constructor
    public Connection(boolean tls, boolean openAsServer, int connectionIndex) {
        this.tls = tls;
        this.openAsServer = openAsServer;
        // A TLS server-side connection with index 3 is named "TLS-s3", and a client TCP one with
        // index 7 is named "TCP-c7".
        name = (tls ? "TLS" : "TCP") +
            "-" + (openAsServer ? "s" : "c") + connectionIndex;
        log = tls ? TlsTransport.logKeepAlive : TcpTransport.logKeepAlive;
    }

    // Web socket connection constructor
    public Connection(Transport transport, boolean openAsServer, int connectionIndex, String protocol) {
        // Only Transport.WSS marks the connection as tls, so that it is named "WSS" rather than
        // "WS". For example, index 2 on the client side gives "WSS-c2 (" + protocol + ")".
        tls = transport == Transport.WSS;
        this.openAsServer = openAsServer;
        name = (tls ? "WSS" : "WS") +
            "-" + (openAsServer ? "s" : "c") + connectionIndex + " (" + protocol + ")";
        log = WebSocketTransport.logKeepAlive;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (remoteHost != null) {
            sb.append(" r=");
            sb.append(remoteHost.getHostAddress());
            sb.append(':');
            sb.append(remotePort);
        }
        if (localHost != null) {
            sb.append(" l=");
            sb.append(localHost.getHostAddress());
            sb.append(':');
            sb.append(localPort);
        }
        sb.append(' ');
        sb.append(getStateName());
        // The remaining lifetime is shown only for OPEN connections, because expiry is meaningful
        // only once the connection is usable.
        if (state == OPEN) {
            sb.append(" t=");
            sb.append(getTimeBeforeRemove());
        }
        return sb.toString();
    }

    /**
     * Both remoteHost and localHost must already be set, since their addresses are printed
     * unconditionally.
     */
    String printReceivedMessage(String msg) {
        String l1 = "= connection " + name + "\r\n";
        return "\r\n========== Received =========\r\n" +
            l1 +
            "= remote " + remoteHost.getHostAddress() + ":" + remotePort + "\r\n" +
            "= local  " + localHost.getHostAddress() + ":" + localPort + "\r\n" +
            "=============================\r\n" +
            msg +
            "===============================================================\r\n";
    }

    String printSendMessage(String msg) {
        String l1 = "= connection " + name + "\r\n";
        return "\r\n========== Send =============\r\n" +
            l1 +
            "= remote " + remoteHost.getHostAddress() + ":" + remotePort + "\r\n" +
            "= local  " + localHost.getHostAddress() + ":" + localPort + "\r\n" +
            "=============================\r\n" +
            msg +
            "===============================================================\r\n";
    }

    // write raw bytes to the connection
    abstract void write(byte[] data) throws SipException, IOException, InterruptedException;
    // close the connection streams
    abstract void closeStreams();
    abstract void closeConnection();

    // start timer for send periodically and wait pong messages
    void startCRLFKeepAlive(long sendPingTimeMs, long waitPongTimeMs) {
        // A ping period of zero disables keep-alive entirely, and no job is scheduled.
        if (sendPingTimeMs == 0)
            return;
        if (log.isDebugEnabled()) {
            log.debug("start ping timer  " + name);
        }
        // Any previous job is removed first, so that restarting never leaves two ping timers on
        // one connection.
        if (keepAliveCRLFJob != null) {
            SipTimer.remove(keepAliveCRLFJob);
        }
        keepAliveCRLFJob = new KeepAliveCRLFJob(this, sendPingTimeMs, waitPongTimeMs);
        // The first ping goes out one full sendPingTimeMs after start. Later runs are timed by the
        // values the job's process() returns.
        SipTimer.insert(keepAliveCRLFJob, sendPingTimeMs);
    }

    void stopCRLFKeepAlive() {
        if (keepAliveCRLFJob == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("stop ping timer " + name);
        }
        SipTimer.remove(keepAliveCRLFJob);
        keepAliveCRLFJob = null;
    }

    public void sendPing() {
        if (log.isDebugEnabled()) {
            log.debug("send ping " + name);
        }
        try {
            write(PING);
        } catch (Throwable t) {
            // Any failure to write the ping, including runtime errors, closes the streams rather
            // than propagating to the timer thread.
            log.error("send PING error " + name, t);
            closeStreams();
        }
    }
    public void pongTimeout() {
        log.error("Pong timeout " + name);
        // The reference is dropped because this job is finishing on its own, so a later
        // stopCRLFKeepAlive has nothing to remove.
        keepAliveCRLFJob = null;
        closeStreams();
    }
}
