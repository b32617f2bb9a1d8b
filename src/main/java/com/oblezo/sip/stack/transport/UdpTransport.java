/*
 * Static holder of the UDP listen points, the queue of received datagrams, the traffic class and
 * the message counters. addListenPoint binds a socket, attaches a receiver thread, registers the
 * point and only then starts the thread. removeListenPoint undoes this and waits briefly for the
 * thread to end. sendMessage writes a datagram from the socket of the listen point chosen in the
 * TransportInfo. Send errors go to TransportManager instead of the caller. isOn needs both a queue
 * and at least one listen point.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP transport: listen points (one socket and receiver thread each), the queue of received
 * datagrams and the send path.
 */
public class UdpTransport {
    static final Logger logParser = LoggerFactory.getLogger("UdpParser");
    static final Logger logParserThread = LoggerFactory.getLogger("UdpParserThread");
    static final Logger logRecvThread = LoggerFactory.getLogger("UdpRecvThread");
    static final Logger logRecv = LoggerFactory.getLogger("UdpRecv");
    static final Logger logSend = LoggerFactory.getLogger("UdpSend");

    /**
     * Volatile because createUdpQueue can replace it while the terminator job and isOn read it.
     */
    static volatile UdpQueue queue;
    static final AtomicLong receiveMessagesNumber = new AtomicLong();
    static final AtomicLong sendMessagesNumber = new AtomicLong();
    /**
     * Applied to each socket opened after it is set. Sockets already open keep their value.
     */
    static int trafficClass;
    static final ListenPointList listenPoints = new ListenPointList();

    public static void createUdpQueue(int maxSize) {
        queue = new UdpQueue(maxSize);
    }

    public static void setTrafficClass(int trafficClass) {
        UdpTransport.trafficClass = trafficClass;
    }

    public static boolean isOn() {
        return queue != null && listenPoints.size() > 0;
    }

    /**
     * Synchronized with removeListenPoint, so checking and binding one host:port cannot
     * interleave. An existing point returns false. Port 0 binds a port the system chooses, and
     * getLocalPort records it.
     */
    public static synchronized boolean addListenPoint(InetAddress host, int port) throws SipException {
        if (listenPoints.getListenPoint(host, port) != null) {
            return false;
        }
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(host, port));
            socket.setTrafficClass(trafficClass);
        } catch (SocketException e) {
            throw new SipException("Can't open udp socket, address=" + host + ":" + port, e);
        }
        UdpListenPoint lp = new UdpListenPoint(host, socket.getLocalPort(), socket);
        // The thread is attached before registration, so a removal, which closes the point and
        // joins its thread, always finds it. The thread is started only after the point is
        // registered.
        lp.receiverThread = new UdpReceiverThread(lp);
        listenPoints.addListenPoint(lp);
        lp.receiverThread.start();
        return true;
    }

    /**
     * Binds the first free port in [first, last].
     *
     * @return the port
     */
    public static int addListenPointSearchFreePort(InetAddress host, int first, int last) throws SipException {
        // Tries each port from first to last inclusive. A point that already exists (false) or a
        // failed bind (SipException) moves on to the next port. For example, with 5060 to 5062 and
        // 5060 busy, 5061 is returned if it binds.
        for (int port = first; port <= last; port++) {
            try {
                if (addListenPoint(host, port)) {
                    return port;
                }
            } catch (SipException e) {
                logRecvThread.debug("port busy " + host + ":" + port);
            }
        }
        throw new SipException("No free UDP port in host=" + host + " " + first + "-" + last);
    }

    public static synchronized boolean removeListenPoint(InetAddress host, int port) {
        ListenPoint lp = listenPoints.removeListenPoint(host, port);
        if (lp == null) {
            return false;
        }
        lp.close();
        // the socket is released when its receiver thread has left receive()
        UdpReceiverThread t = ((UdpListenPoint) lp).receiverThread;
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public static void removeAllListenPoints() {
        for (ListenPoint lp : listenPoints.getAllListenPoints()) {
            removeListenPoint(lp.getAddress(), lp.getPort());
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
        // A null result means ti's current address is usable for UDP. Otherwise the text is logged
        // and thrown.
        String err = ti.checkCurrentAddress(Transport.UDP);
        if (err != null) {
            logSend.error("sendMessage " + err);
            throw new SipException(err);
        }
        // The size limit is checked only when TransportManager has the check enabled.
        if (TransportManager.getCheckUdpMessageMaxSize()
                && TransportManager.calculateMessageSize(msg) > TransportManager.UDP_MESSAGE_MAX_SIZE) {
            throw new SipException("Message too large for UDP: " + msg.toShortString(false));
        }
        UdpListenPoint lp = (UdpListenPoint) ti.getCurrentAddressListenPoint();
        TransportHostPort to = ti.getCurrentAddress();
        byte[] data = msg.getMessageAsBytes();
        try {
            lp.inOutSocket.send(new DatagramPacket(data, data.length, to.getAddress(), to.getPort()));
            // Counted only after send returns without an exception.
            sendMessagesNumber.getAndIncrement();
            // The dump copies the whole message into a String, so it is built only at debug level.
            if (logSend.isDebugEnabled()) {
                logSend.debug("\r\n========== Send =============\r\n= transport UDP\r\n= remote " + to + "\r\n= local "
                        + lp + "\r\n=============================\r\n" + new String(data));
            }
        } catch (IOException e) {
            logSend.error("send error to " + to, e);
            // An IOException is not thrown. It is reported with flags and ti to
            // TransportManager.transportError, and sendMessage then returns normally.
            TransportManager.transportError(flags, ti, e);
        }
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
