/*
 * Receives datagrams on a UdpListenPoint's socket, wraps each one in a TransportInfo with the
 * sender's address and port, and puts it on UdpTransport.queue for the parser threads. One 20 KB
 * buffer and one DatagramPacket are reused for every receive, so each datagram is copied into its
 * own array first. pleaseStop sets the flag and closes the socket to unblock receive. pleasePause
 * sets the flag and blocks until run has marked itself stopped.
 */
package com.oblezo.sip.stack.transport;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;

import org.slf4j.Logger;

/*
  given DatagramSocket, it has method pleaseStop/pleasePause, that can gracefully close this class.
*/

public class UdpReceiverThread extends Thread {

    /**
     * The buffer is 20*1024 = 20480 bytes; DatagramPacket discards whatever part of a longer
     * datagram does not fit.
     */
    static final int SIP_MESSAGE_MAX_SIZE_KB= 20;
    private static final Logger logRecvThread = UdpTransport.logRecvThread;
    private static final Logger logRecv = UdpTransport.logRecv;

    // receive buffer, reused for every datagram
    byte[] buffer= new byte[SIP_MESSAGE_MAX_SIZE_KB*1024];

    /**
     * This is the listenPoint assigned to this UdpReceiver Thread,
     * its socket is used to receive messages
     */
    UdpListenPoint udpListenPoint;


    /**
     * These are volatile so the loop sees flags set from other threads; pleaseNotify tells run to
     * notifyAll when it exits.
     */
    volatile boolean pleaseStop;
    volatile boolean pleaseNotify;
    volatile boolean stopped;

    public UdpReceiverThread(UdpListenPoint udpListenPoint) {
        super("UdpReceiverThread listen point="
                        + udpListenPoint.localHost.getHostAddress() + ":" + udpListenPoint.localPort
        );
        this.udpListenPoint = udpListenPoint;

    }


    public void run() {
        if(logRecvThread.isDebugEnabled())
            logRecvThread.debug(getName()+" started");
        DatagramPacket dp= new DatagramPacket(this.buffer, this.buffer.length);
        while(!pleaseStop) {
            try {
                // receive shrinks the packet length to the last datagram's size, so it must be
                // reset each pass; otherwise a 100-byte datagram would cap the next receive at 100
                // bytes.
                dp.setLength(this.buffer.length);
                /*
                  block until:
                  1. new datagram packet arrive or
                  2. socket closed
                */
                udpListenPoint.inOutSocket.receive(dp);
            } catch(InterruptedIOException iioe) {
                // A timeout lands here; continue re-checks pleaseStop before blocking again.
                continue;
            } catch(IOException e) {
                // Closing the socket in pleaseStop makes receive throw, so the error is not logged
                // when stopping, and continue then leaves the loop.
                if(!pleaseStop)
                    logRecv.error(getName()+" inSocket.receive error: ", e);
                continue;
            }
            byte[] buf;
            TransportInfo ti;
            try {
                int len= dp.getLength();
                if(len== 0) {
                    logRecv.info("dropped packet with zero length");
                    continue;
                }
                buf= new byte[len];
                // The copy is required because the next receive overwrites this.buffer.
                System.arraycopy(this.buffer, 0,   buf, 0,  buf.length);
                // The TransportInfo has a single remote address at index 0 and this listen point.
                ti= new TransportInfo(dp.getAddress(), dp.getPort(), udpListenPoint);
                ti.setData(buf);
            } catch(Throwable e) {
                logRecv.error("buffer copy", e);
                continue;
            }
            try {
                // log buf to debug
                if(logRecv.isDebugEnabled()) {
                    StringBuffer sb= new StringBuffer();
                    sb.append("\r\n========== Received =========\r\n");
                    sb.append("= transport UDP\r\n");
                    sb.append("= remote "+dp.getAddress().getHostAddress()+':'+dp.getPort()+"\r\n");
                    sb.append("= local "+ udpListenPoint.localHost.getHostAddress()+':'+ udpListenPoint.localPort+"\r\n");
                    sb.append("=============================\r\n");
                    sb.append(new String(buf));
                    sb.append("===============================================================\r\n");
                    logRecv.debug(sb.toString());
                } // logRecv.isDebugEnabled
            } catch(Throwable e) {
                logRecv.error("message print", e);
            }
            try {
                // add datagram packet to the queue
                UdpTransport.receiveMessagesNumber.getAndIncrement();
                // put throws IOException when the queue is full, and the datagram is then dropped;
                // the counter was already incremented, so overflowed datagrams are counted too.
                UdpTransport.queue.put(ti);
            } catch(Throwable e) {
                // queue overflow
                logRecv.error("queue error", e);
            }
        } // while(!pleaseStop)
        if(logRecvThread.isDebugEnabled())
            logRecvThread.debug(getName()+" stopped");
        // stopped is set under the monitor, so pleasePause cannot check it and then miss the
        // notify.
        synchronized(this) {
            stopped= true;
            if(pleaseNotify) notifyAll();
        }
    } // run


    public void pleaseStop() {
        this.pleaseStop= true;
        // Closing the socket unblocks a pending receive so the loop can see the flag.
        udpListenPoint.inOutSocket.close();
    }


    /**
     *	this blocks until the receiving loop has stopped
     */
    public void pleasePause() {
        // The socket is not closed here, so this returns only after the blocked receive returns
        // and the loop exits.
        synchronized(this) {
            pleaseNotify= true;
            pleaseStop= true;
            while(!stopped) {
                try {
                    wait();
                } catch(InterruptedException e) { }
            }
        }
    }

}
