/*
 * Static holder of the TCP settings, listen points, connection table and message counters. The
 * listen and send methods hand off to OioTcpTransport. The accept loop and the connections read
 * these fields directly, for example acceptIncomingConnection and connectionTable.
 * createConnectionTable must run before callbacks can be set on connections. removeAllListenPoints
 * closes every listen point, then closes and drops the table.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP transport: settings, listen points, the connection table and the send path (blocking I/O,
 * OioTcpTransport).
 */
public class TcpTransport {
    static final Logger logKeepAlive = LoggerFactory.getLogger("TcpKeepAlive");
    static final Logger logSend = LoggerFactory.getLogger("TcpSend");
    static final Logger logRecv = LoggerFactory.getLogger("TcpRecv");
    static final Logger logConn = LoggerFactory.getLogger("TcpConn");

    static final ListenPointList listenPoints = new ListenPointList();
    static final AtomicInteger idGenerator = new AtomicInteger();
    static final AtomicLong sendMessagesNumber = new AtomicLong();
    static final AtomicLong receiveMessagesNumber = new AtomicLong();
    static int backlog = 200;
    /** accept() wakes up this often to see whether it must stop */
    static int soTimeout = 1000;
    /**
     * The default is 5 * 60000 ms, which is 300000 ms or five minutes. resetExpiredTime adds this
     * value to the current time.
     */
    static long connKeepAlive = 5 * 60000;
    static boolean crlfKeepAlive;
    static long crlfSendPingMs;
    static long crlfWaitPongMs;
    /**
     * The accept loop reads this for each new socket. When it is false, incoming connections are
     * closed as soon as they are accepted.
     */
    static boolean acceptIncomingConnection = true;
    static long cleaningInterval = 60000;
    static int connectionTimeout = 10000;
    /**
     * Volatile because createConnectionTable and removeAllListenPoints replace it or set it to
     * null while accept threads read it.
     */
    static volatile ConnectionTable connectionTable;
    /** No non-blocking implementation exists: the flag is kept, the blocking path is used. */
    static boolean useNio;

    public static void setBacklog(int backlog) {
        TcpTransport.backlog = backlog;
    }

    public static void setConnKeepAlive(long ms) {
        connKeepAlive = ms;
    }

    public static void setCRLFKeepAlive(boolean on, long sendPingMs, long waitPongMs) {
        crlfKeepAlive = on;
        crlfSendPingMs = sendPingMs;
        crlfWaitPongMs = waitPongMs;
    }

    public static void setAcceptIncomingConnection(boolean accept) {
        acceptIncomingConnection = accept;
    }

    public static void setCleaningInterval(long ms) {
        cleaningInterval = ms;
    }

    public static void setConnectionTimeout(int ms) {
        connectionTimeout = ms;
    }

    public static void setUseNio(boolean useNio) {
        TcpTransport.useNio = useNio;
    }

    /**
     * Backlog and cleaning interval are read when the table is built, so later setter calls only
     * affect the next table.
     */
    public static void createConnectionTable() {
        if (connectionTable != null) {
            // An existing table is closed before it is replaced, so calling this twice does not
            // leave the first table open.
            connectionTable.close();
        }
        connectionTable = new ConnectionTable(logConn, backlog, cleaningInterval);
    }

    public static boolean addListenPoint(InetAddress host, int port) throws SipException {
        return OioTcpTransport.addListenPoint(host, port);
    }

    public static boolean removeListenPoint(InetAddress host, int port) {
        try {
            return OioTcpTransport.removeListenPoint(host, port);
        } catch (SipException e) {
            return false;
        }
    }

    /**
     * Tries each port from first to last inclusive, and moves on after a false result or a
     * SipException. For example, with 5060 to 5062 and 5060 taken, 5061 is tried next and returned
     * if it binds. If no port binds, including when first > last, a SipException is thrown.
     */
    public static int addListenPointSearchFreePort(InetAddress host, int first, int last) throws SipException {
        for (int port = first; port <= last; port++) {
            try {
                if (addListenPoint(host, port)) {
                    return port;
                }
            } catch (SipException e) {
                logConn.debug("port busy " + host + ":" + port);
            }
        }
        throw new SipException("No free TCP port in host=" + host + " " + first + "-" + last);
    }

    public static void removeAllListenPoints() {
        // removeListenPoint swallows its SipException, so one failing point does not stop the
        // others from being removed.
        for (ListenPoint lp : listenPoints.getAllListenPoints()) {
            removeListenPoint(lp.getAddress(), lp.getPort());
        }
        // The table is null after this, so setConnectionClosedCallback throws until
        // createConnectionTable runs again.
        if (connectionTable != null) {
            connectionTable.close();
            connectionTable = null;
        }
    }

    public static ListenPoint[] getListenPoints() {
        return listenPoints.getAllListenPoints();
    }

    public static ListenPoint[] getListenPoints(InetAddress host) {
        return listenPoints.getListenPoint(host);
    }

    public static ListenPoint getListenPoint(InetAddress host, int port) {
        return listenPoints.getListenPoint(host, port);
    }

    public static void sendMessage(SipMessage msg, TransportInfo ti, int flags) throws SipException {
        OioTcpTransport.sendMessage(msg, ti, flags);
    }

    /**
     * @return false when no connection to ti exists
     */
    public static boolean setConnectionClosedCallback(ConnectionClosedCallback cb, TransportInfo ti) throws SipException {
        return setConnectionClosedCallback(connectionTable, cb, ti);
    }

    /**
     * TLS shares this method and passes its own table. A null table throws as not initialized, and
     * an unknown ti returns false. Otherwise the callback replaces any earlier callback on that
     * connection.
     */
    static boolean setConnectionClosedCallback(ConnectionTable table, ConnectionClosedCallback cb, TransportInfo ti) throws SipException {
        if (table == null) {
            throw new SipException("transport not initialized");
        }
        Connection c = table.get(ti);
        if (c == null) {
            return false;
        }
        c.connectionClosedCallback = cb;
        return true;
    }

    static void resetExpiredTime(Connection c) {
        // TLS connections use the TLS keep-alive. For example, the default 300000 ms at time T
        // gives an expireTime of T + 300000.
        c.expireTime = System.currentTimeMillis() + (c.tls ? TlsTransport.connKeepAlive : connKeepAlive);
    }

    public static long getMessagesNumber(boolean isIncoming) {
        return (isIncoming ? receiveMessagesNumber : sendMessagesNumber).get();
    }

    /**
     * Resets only the counter for the chosen direction.
     */
    public static void clearMessagesNumber(boolean isIncoming) {
        (isIncoming ? receiveMessagesNumber : sendMessagesNumber).set(0);
    }
}
