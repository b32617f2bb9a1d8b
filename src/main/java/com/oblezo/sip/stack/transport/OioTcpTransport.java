/*
 * Blocking TCP transport operations. Two synchronized static methods open and close server
 * sockets, registering them in TcpTransport.listenPoints. sendMessage finds or creates the
 * connection for a TransportInfo in TcpTransport.connectionTable and drives it to OPEN. A new
 * outgoing connection is opened by exactly one sender, which also starts the connection's own
 * thread. The message is then written, and failures are reported through
 * TransportManager.transportError.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.slf4j.Logger;

public class OioTcpTransport {
    private static Logger logSend = TcpTransport.logSend;
    private static Logger logConn = TcpTransport.logConn;

    /**
     * Returns false without opening anything when the host and port are already registered. If the
     * socket cannot be opened, a SipException is thrown.
     */
    public static synchronized boolean addListenPoint(InetAddress host, int port) throws SipException {
        ListenPoint lp = TcpTransport.listenPoints.getListenPoint(host, port);
        if (lp != null) {
            return false;
        }
        ServerSocket s = null;
        try {
            // The accept timeout comes from TcpTransport.soTimeout and applies to accept() calls
            // on this socket.
            s = new ServerSocket(port, TcpTransport.backlog, host);
            s.setSoTimeout(TcpTransport.soTimeout);
        } catch (IOException ex) {
            throw new SipException("Can't open tcp server socket, address=" + host + ":" + port, ex);
        }
        lp = new OioTcpListenPoint(host, port, s);
        // The existence check above runs under this class's lock, so a false result here means the
        // registry disagreed with that check.
        boolean added = TcpTransport.listenPoints.addListenPoint(lp);
        if (!added) {
            throw new SipException("developing error: can't add listen point");
        }
        return true;
    }

    public static synchronized boolean removeListenPoint(InetAddress host, int port) throws SipException {
        ListenPoint lp = TcpTransport.listenPoints.removeListenPoint(host, port);
        if (lp == null) {
            return false;
        }
        OioTcpListenPoint lp1 = (OioTcpListenPoint)lp;
        lp1.close();
        // The accept thread is asked to stop and joined, so on return no thread is still accepting
        // for this address.
        if (lp1.oioTcpWaitConnectionThread != null) {
            lp1.oioTcpWaitConnectionThread.pleaseStop();
            try {
                lp1.oioTcpWaitConnectionThread.join();
            } catch (InterruptedException ex) {
                // An interrupted join restores the interrupt flag and still reports the point as
                // removed.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /**
     * Delivery problems (no connection, failed open, failed write) are reported through
     * transportError and the method returns normally. Only an invalid address throws.
     */
    static void sendMessage(SipMessage msg, TransportInfo transportInfo, int sendFlags) throws SipException {

        String errCheckAddress = transportInfo.checkCurrentAddress(Transport.TCP);
        if (errCheckAddress != null) {
            String b = "sendMessage " + errCheckAddress;
            logSend.error(b);
            throw new SipException(errCheckAddress);
        }

        send_loop:
        for (;;) {
            OioTcpConnection connection = (OioTcpConnection)TcpTransport.connectionTable.get(transportInfo);
            // New connections are made only when the send flags allow creation. Otherwise a
            // missing connection is reported as an error below.
            if (connection == null && TransportManager.isCreateFlag(sendFlags)) {
                // not use transportInfo in next -> use clone
                TransportInfo ti = (TransportInfo)transportInfo.clone();
                OioTcpConnection newConnection = new OioTcpConnection(ti);
                // If another sender stored a connection for this key first, that one is used and
                // newConnection is discarded unopened.
                connection = (OioTcpConnection)TcpTransport.connectionTable.putIfAbsent(ti, newConnection);
                if (connection != null) {
                    if (logConn.isWarnEnabled()) {
                        String b = "Duplicated connection not added:" + newConnection + " used :" + connection;
                        logConn.warn(b);
                    }
                } else {
                    connection = newConnection;
                }
            }
            if (connection == null) {
                if (logConn.isWarnEnabled()) {
                    String b = "sendMessage - connection no exists (no create flag): " + transportInfo;
                    logConn.warn(b);
                }
                TransportManager.transportError(sendFlags, transportInfo,
                                                new RuntimeException("Non exist tcp connection"));
                return;
            }
            // Each send pushes the expiry forward, so a connection in use is not swept by the
            // table's expiry job.
            TcpTransport.resetExpiredTime(connection);
            // connection != null
            for (;;) {
                // This inner loop ends in one of three ways: at OPEN, after this thread opens the
                // connection, or by jumping back to the outer lookup when the connection is
                // CLOSED.
                int s = connection.getState();
                switch (s) {
                case Connection.CLOSED:
                    if (logConn.isDebugEnabled()) {
                        String b = "sendMessage - found CLOSED connection: " + connection + " search again...";
                        logConn.debug(b);
                    }
                    TcpTransport.connectionTable.remove(connection);
                    // A closed connection is dropped from the table, and the outer loop looks
                    // again, possibly creating a fresh one.
                    continue send_loop;
                case Connection.OPENING:
                    synchronized (connection) {
                        // Only the first thread to lock an OPENING connection opens it. Others see
                        // the new state after the lock and re-evaluate it.
                        if (connection.getState() != Connection.OPENING) {
                            continue;
                        }
                        try {
                            connection.openSocketAndStreams();
                        } catch (IOException ex) {
                            String b = "Can't establish connection: " + connection;
                            connection.closeConnection();
                            logConn.error(b, ex);
                            TransportManager.transportError(sendFlags, transportInfo, ex);
                            return;
                        }
                        // The connection runs on its own thread once its streams are open. The
                        // thread is started before the lock is released, so it is running before
                        // other senders proceed.
                        new Thread(connection).start();
                    }
                    break;
                case Connection.OPEN:
                    if (logConn.isTraceEnabled()) {
                        String b = "sendMessage - found OPEN connection: " + connection;
                        logConn.trace(b);
                    }
                    break;
                default:
                    // For CLOSING1 or CLOSING2 the state is polled again until it becomes CLOSED,
                    // which then triggers a new lookup.
                    continue;
                }
                break;
            }
            // ready to write
            try {
                connection.write(msg);
            } catch (Throwable ex) {
                String b = "sendMessage() transport error, send: " + transportInfo + " message:" + msg.toShortString(true);
                // A write failure closes the connection; a later send finds it CLOSED and replaces
                // it.
                connection.closeConnection();
                logSend.error(b, ex);
                TransportManager.transportError(sendFlags, transportInfo, ex);
            }
            return;
        }
    }
}
