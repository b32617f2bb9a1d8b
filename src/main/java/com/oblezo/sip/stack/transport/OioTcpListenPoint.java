/*
 * Binds a listen point to a ServerSocket that is already open and runs an accept loop on it in a
 * WaitConnectionThread. The public constructor starts a plain TCP loop at once. The package
 * constructor only records the socket, so a subclass can start its own loop, as the TLS listen
 * point does. The loop turns each accepted socket into a connection, stores it in the TCP or TLS
 * connection table under its transport info, and starts a thread that runs it. pleaseStop ends the
 * loop by setting a flag and then closing the server socket.
 */
package com.oblezo.sip.stack.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A TCP server socket with its accept thread.
 */
public class OioTcpListenPoint extends ListenPoint {
    ServerSocket serverSocket;
    WaitConnectionThread oioTcpWaitConnectionThread;

    public OioTcpListenPoint(InetAddress host, int port, ServerSocket socket) {
        localHost = host;
        // The port is read from the bound socket, not from the argument, so a socket bound to port
        // 0 reports the port the system chose.
        localPort = socket.getLocalPort();
        serverSocket = socket;
        // serverSocket must be assigned before this line, because the thread's constructor reads
        // the socket through getSocket().
        oioTcpWaitConnectionThread = new WaitConnectionThread(this, false);
        oioTcpWaitConnectionThread.start();
    }

    OioTcpListenPoint(InetAddress host, ServerSocket socket) {
        localHost = host;
        localPort = socket.getLocalPort();
        serverSocket = socket;
    }

    @Override
    public Transport getTransport() {
        return Transport.TCP;
    }

    @Override
    public Object getSocket() {
        return serverSocket;
    }

    /**
     * Accepts connections until pleaseStop(); each one goes to the connection table and gets its
     * reader thread, or is closed when incoming connections are refused.
     */
    static class WaitConnectionThread extends Thread {
        private final ListenPoint lp;
        private final ServerSocket serverSocket;
        private final boolean tls;
        private volatile boolean stop;

        WaitConnectionThread(ListenPoint lp, boolean tls) {
            // The thread name shows the transport and the listen point, for example "TCP accept "
            // followed by lp's string form.
            super((tls ? "TLS" : "TCP") + " accept " + lp);
            this.lp = lp;
            this.serverSocket = (ServerSocket) lp.getSocket();
            this.tls = tls;
        }

        void pleaseStop() {
            // The flag is set before the close, so the IOException that the close makes accept()
            // throw ends the loop without being logged as an error.
            stop = true;
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            while (!stop) {
                Socket s;
                try {
                    s = serverSocket.accept();
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (IOException e) {
                    if (!stop) {
                        TcpTransport.logConn.error("accept error " + lp, e);
                    }
                    break;
                }
                try {
                    // The accept flag is read for each socket, so a change takes effect on the
                    // next accepted connection. A refused socket is closed right away.
                    if (!(tls ? TlsTransport.acceptIncomingConnection : TcpTransport.acceptIncomingConnection)) {
                        s.close();
                        continue;
                    }
                    OioTcpConnection c = tls ? new OioTlsConnection(s, lp) : new OioTcpConnection(s, lp, false);
                    (tls ? TlsTransport.connectionTable : TcpTransport.connectionTable).put(c.transportInfo, c);
                    new Thread(c, c.name).start();
                } catch (Throwable e) {
                    // A failure while building or registering the connection closes only this
                    // socket, and the loop goes on accepting.
                    TcpTransport.logConn.error("can't accept connection " + lp, e);
                    try {
                        s.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
    }
}
