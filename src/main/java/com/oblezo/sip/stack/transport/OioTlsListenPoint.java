/*
 * The TLS form of the TCP listen point: it uses the constructor that starts no loop, then starts a
 * WaitConnectionThread in TLS mode, so accepted sockets become TLS connections held in
 * TlsTransport's table.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

import javax.net.ssl.SSLServerSocket;

/**
 * A TLS server socket with its accept thread.
 */
public class OioTlsListenPoint extends OioTcpListenPoint {
    WaitConnectionThread oioTlsWaitConnectionThread;

    public OioTlsListenPoint(InetAddress host, int port, SSLServerSocket socket) {
        super(host, socket);
        oioTlsWaitConnectionThread = new WaitConnectionThread(this, true);
        oioTlsWaitConnectionThread.start();
    }

    @Override
    public Transport getTransport() {
        return Transport.TLS;
    }
}
