/*
 * A blocking connection like the TCP one, except that its sockets come from TlsTransport's client
 * SSLSocketFactory and the TLS handshake runs as soon as the socket and streams are open.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * A TLS connection with blocking I/O: as OioTcpConnection, over an SSLSocket of TlsTransport's
 * context.
 */
public class OioTlsConnection extends OioTcpConnection {
    public OioTlsConnection(TransportInfo ti) {
        super(ti, true);
    }

    OioTlsConnection(Socket socket, ListenPoint lp) throws IOException {
        super(socket, lp, true);
    }

    @Override
    Socket createSocket() throws IOException {
        try {
            // This returns an unconnected SSLSocket. Building the SSL context can fail with a
            // SipException, which is wrapped as an IOException that keeps the cause.
            return TlsTransport.getClientSSLSocketFactory().createSocket();
        } catch (SipException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    void openSocketAndStreams() throws IOException {
        // Once the parent has opened the socket and streams, the handshake is forced at this point
        // instead of waiting for the first read or write, so a failed handshake is reported by
        // this call.
        super.openSocketAndStreams();
        ((SSLSocket) socket).startHandshake();
    }
}
