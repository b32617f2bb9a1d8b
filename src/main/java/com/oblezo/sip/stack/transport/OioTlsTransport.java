/*
 * Blocking TLS counterpart of the TCP transport, working on TlsTransport.listenPoints and
 * TlsTransport.connectionTable. addListenPoint builds an SSL server socket from TlsTransport's
 * SSLContext, with its backlog, accept timeout and client-auth setting. sendMessage creates or
 * reuses the connection for a TransportInfo and lets a single sender open it and start its thread.
 * It then writes the message and reports any failure through TransportManager.transportError.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;

public class OioTlsTransport {
    private static final Logger logSend = TlsTransport.logSend;
    private static final Logger logConn = TlsTransport.logConn;
    public static synchronized boolean addListenPoint(InetAddress host, int port) throws SipException {
        ListenPoint lp = TlsTransport.listenPoints.getListenPoint(host, port);
        if (lp != null) {
            return false;
        }
        // The SSLContext comes from TlsTransport, so all TLS listen points share its keys and
        // trust settings.
        SSLContext context = TlsTransport.getSSLContext();
        SSLServerSocketFactory factory = null;
        try {
            // Any failure getting the factory, runtime errors included, becomes a SipException
            // before any socket is opened.
            factory = context.getServerSocketFactory();
        } catch (Throwable ex) {
            throw new SipException("TlsTransport Can't get SSLServerSocketFactory", ex);
        }
        SSLServerSocket s = null;
        try {
            s = (SSLServerSocket)factory.createServerSocket(port, TlsTransport.backlog, host);
            s.setSoTimeout(TlsTransport.soTimeout);
            // needClientAuth makes the handshake require a client certificate; the trust manager
            // in use then decides whether the chain is accepted.
            s.setNeedClientAuth(TlsTransport.needClientAuth);
        } catch (IOException ex) {
            throw new SipException("Can't open tls server socket, address=" + host + ":" + port, ex);
        }
        TlsTransport.getClientSSLSocketFactory();
        // The listen point takes the already configured server socket; its accept thread is
        // referenced as oioTlsWaitConnectionThread.
        lp = new OioTlsListenPoint(host, port, s);
        boolean added = TlsTransport.listenPoints.addListenPoint(lp);
        if (!added) {
            throw new SipException("developing error: can't add listen point");
        }
        return true;
    }
    public static synchronized boolean removeListenPoint(InetAddress host, int port) throws SipException {
        ListenPoint lp = TlsTransport.listenPoints.removeListenPoint(host, port);
        if (lp == null) {
            return false;
        }
        OioTlsListenPoint lp1 = (OioTlsListenPoint)lp;
        lp1.close();
        // The listen point is closed first, then its accept thread is stopped and joined, so no
        // new TLS connections are accepted for this address after return.
        if (lp1.oioTlsWaitConnectionThread != null) {
            lp1.oioTlsWaitConnectionThread.pleaseStop();
            try {
                lp1.oioTlsWaitConnectionThread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }
    public static void sendMessage(SipMessage msg, TransportInfo transportInfo, int sendFlags) throws SipException {
        // An address that fails the TLS check throws immediately; every later problem is reported
        // through transportError instead.
        String errCheckAddress = transportInfo.checkCurrentAddress(Transport.TLS);
        if (errCheckAddress != null) {
            String b = "sendMessage " + errCheckAddress;
            logSend.error(b);
            throw new SipException(errCheckAddress);
        }
        send_loop:
        for (;;) {
            OioTlsConnection connection = (OioTlsConnection)TlsTransport.connectionTable.get(transportInfo);
            if (connection == null && TransportManager.isCreateFlag(sendFlags)) {
                // not use transportInfo in next -> use clone
                TransportInfo ti = (TransportInfo)transportInfo.clone();
                OioTlsConnection newConnection = new OioTlsConnection(ti);
                // When a concurrent sender stored a connection first, that one is used and the
                // clone-keyed newConnection is never opened.
                connection = (OioTlsConnection)TlsTransport.connectionTable.putIfAbsent(ti, newConnection);
                if (connection == null) {
                    // ok - put newConnection
                    if (logConn.isDebugEnabled()) {
                        logConn.debug("Created new TLS connection: " + newConnection);
                    }
                    connection = newConnection;
                } else {
                    if (logConn.isWarnEnabled()) {
                        logConn.warn("Duplicated connection not added:" + newConnection + " used :" + connection);
                    }
                }
            }
            if (connection == null) {
                if (logConn.isWarnEnabled()) {
                    logConn.warn("sendMessage (without CREATE) non exist connection:" + transportInfo);
                }
                // Without the create flag, a missing connection is reported as a transport error
                // and nothing is sent.
                TransportManager.transportError(sendFlags, transportInfo, new RuntimeException("Non exist tls connection"));
                return;
            }
            // Using a connection extends its life before any state checks, including one that
            // turns out to be CLOSED.
            TlsTransport.resetExpiredTime(connection);
            // connection != null
            for(;;) {
                int s = connection.getState();
                switch (s) {
                case Connection.CLOSED:
                    if (logConn.isDebugEnabled()) {
                        logConn.debug("sendMessage: found connection CLOSED, search again..." + connection);
                    }
                    TlsTransport.connectionTable.remove(connection);
                    // A CLOSED connection is removed and the lookup repeats, which may create a
                    // fresh connection when creation is allowed.
                    continue send_loop;
                case Connection.OPENING:
                    if (logConn.isDebugEnabled()) {
                        logConn.debug("sendMessage create outgoing connection:" + connection);
                    }
                    synchronized (connection) {
                        // Rechecking under the lock means that only one sender performs the
                        // connect and handshake. A sender that waited here re-reads the now
                        // changed state.
                        if (connection.getState() != Connection.OPENING) {
                            continue;
                        }
                        try {
                            connection.openSocketAndStreams();
                        } catch (IOException ex) {
                            String b = "Can't establish connection: " + connection;
                            connection.closeConnection();
                            logSend.error(b, ex);
                            TransportManager.transportError(sendFlags, transportInfo, ex);
                            return;
                        }
                        // The connection's own thread is started while the lock is still held,
                        // right after its streams are open.
                        new Thread(connection).start();
                    }
                    break;
                case Connection.OPEN:
                    if (logConn.isDebugEnabled()) {
                        logConn.debug("sendMessage: existed OPEN connection:" + connection);
                    }
                    break;
                default:
                    // The CLOSING states are polled until the connection reaches CLOSED or another
                    // handled state.
                    continue;
                }
                break;
            }
            // ready to write
            try {
                // On failure the error is logged and reported through transportError, and the
                // method returns.
                connection.write(msg);
            } catch (Throwable ex) {
                String b = "sendMessage() transport error, send: " + transportInfo + " message:" + msg.toShortString(true);
                logSend.error(b, ex);
                TransportManager.transportError(sendFlags, transportInfo, ex);
            }
            return;
        }
    }
}
