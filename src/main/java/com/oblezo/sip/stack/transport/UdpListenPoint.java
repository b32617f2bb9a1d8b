/*
 * A listen point that owns one bound DatagramSocket, used both to receive and to send, plus the
 * thread that reads from it.
 */
package com.oblezo.sip.stack.transport;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A bound UDP socket with its receiver thread.
 */
public class UdpListenPoint extends ListenPoint {
    DatagramSocket inOutSocket;
    UdpReceiverThread receiverThread;

    UdpListenPoint(InetAddress host, int port, DatagramSocket socket) {
        localHost = host;
        // The port is stored as given. UdpTransport passes the socket's actual bound port.
        localPort = port;
        inOutSocket = socket;
    }

    @Override
    public Transport getTransport() {
        return Transport.UDP;
    }

    @Override
    public Object getSocket() {
        return inOutSocket;
    }

    @Override
    public void close() {
        super.close();
        // With a receiver thread, the socket is left for that thread to release once it is asked
        // to stop. Without one, the socket is closed here.
        if (receiverThread != null) {
            receiverThread.pleaseStop();
        } else {
            inOutSocket.close();
        }
    }
}
