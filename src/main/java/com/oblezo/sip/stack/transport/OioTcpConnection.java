/*
 * One TCP or TLS connection using blocking streams. It is either built from a TransportInfo in
 * OPENING and connected later by openSocketAndStreams, or built from an accepted socket and OPEN
 * at once. The tls flag picks whose static settings, logs, counters, id generator and connection
 * table the connection uses. run() reads while OPEN, skips CRLF keep-alives and hands each parsed
 * message to the TransportManager thread pool. Writes are synchronized on the instance, and
 * closeConnection does its work only once.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * A TCP connection with blocking I/O: opened by send (client) or accepted by a listen point
 * (server). run() reads the stream: SIP messages framed by Content-Length (RFC 3261 §18.3) and the
 * CRLF keep-alive of RFC 5626 (a CRLFCRLF ping is answered with a CRLF pong).
 */
public class OioTcpConnection extends Connection implements Runnable {
    Socket socket;
    InputStream in;
    OutputStream out;
    ListenPoint listenPoint;
    private final Logger logRecv;
    private final Logger logSend;
    private final AtomicLong sendCounter;
    private final AtomicLong receiveCounter;

    public OioTcpConnection(TransportInfo ti) {
        this(ti, false);
    }

    OioTcpConnection(TransportInfo ti, boolean tls) {
        // The id comes from the TLS or the TCP generator, depending on tls.
        super(tls, false, tls ? TlsTransport.idGenerator.incrementAndGet() : TcpTransport.idGenerator.incrementAndGet());
        state = OPENING;
        transportInfo = ti;
        ti.setConnection(this);
        remoteHost = ti.getCurrentAddress().getAddress();
        remotePort = ti.getCurrentAddress().getPort();
        // Remote address and local interface come from the current address of the TransportInfo;
        // the local port is only known after connect.
        listenPoint = ti.getCurrentAddressListenPoint();
        localHost = listenPoint.getAddress();
        logRecv = tls ? TlsTransport.logRecv : TcpTransport.logRecv;
        logSend = tls ? TlsTransport.logSend : TcpTransport.logSend;
        sendCounter = tls ? TlsTransport.sendMessagesNumber : TcpTransport.sendMessagesNumber;
        receiveCounter = tls ? TlsTransport.receiveMessagesNumber : TcpTransport.receiveMessagesNumber;
    }

    /**
     * An accepted connection.
     */
    OioTcpConnection(Socket socket, ListenPoint lp, boolean tls) throws IOException {
        super(tls, true, tls ? TlsTransport.idGenerator.incrementAndGet() : TcpTransport.idGenerator.incrementAndGet());
        this.socket = socket;
        listenPoint = lp;
        localHost = lp.getAddress();
        localPort = socket.getLocalPort();
        remoteHost = socket.getInetAddress();
        remotePort = socket.getPort();
        transportInfo = new TransportInfo(remoteHost, remotePort, lp);
        transportInfo.setConnection(this);
        logRecv = tls ? TlsTransport.logRecv : TcpTransport.logRecv;
        logSend = tls ? TlsTransport.logSend : TcpTransport.logSend;
        sendCounter = tls ? TlsTransport.sendMessagesNumber : TcpTransport.sendMessagesNumber;
        receiveCounter = tls ? TlsTransport.receiveMessagesNumber : TcpTransport.receiveMessagesNumber;
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        TcpTransport.resetExpiredTime(this);
        state = OPEN;
    }

    Socket createSocket() throws IOException {
        return new Socket();
    }

    void openSocketAndStreams() throws IOException {
        Socket s = createSocket();
        socket = s;
        // Port 0 lets the system choose the port, while the bind keeps the connection on the
        // listen point's address.
        s.bind(new InetSocketAddress(localHost, 0));
        s.connect(new InetSocketAddress(remoteHost, remotePort),
                tls ? TlsTransport.connectionTimeout : TcpTransport.connectionTimeout);
        localPort = s.getLocalPort();
        in = new BufferedInputStream(s.getInputStream());
        out = s.getOutputStream();
        TcpTransport.resetExpiredTime(this);
        state = OPEN;
        // Only this outgoing path starts the keep-alive; the accepting constructor does not.
        startClientKeepAlive();
    }

    private void startClientKeepAlive() {
        if (tls ? TlsTransport.crlfKeepAlive : TcpTransport.crlfKeepAlive) {
            startCRLFKeepAlive(tls ? TlsTransport.crlfSendPingMs : TcpTransport.crlfSendPingMs,
                    tls ? TlsTransport.crlfWaitPongMs : TcpTransport.crlfWaitPongMs);
        }
    }

    synchronized void write(SipMessage msg) throws SipException, IOException {
        // The Contact may be rewritten for NAT traversal against this socket before the message is
        // serialized.
        if (TransportManager.getUseNatTraversalContact() && msg.hasContact()) {
            TransportManager.doNatTraversalContact(socket, msg);
        }
        byte[] data = msg.getMessageAsBytes();
        out.write(data);
        out.flush();
        sendCounter.getAndIncrement();
        if (logSend.isDebugEnabled()) {
            logSend.debug(printSendMessage(new String(data)));
        }
    }

    @Override
    synchronized void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    @Override
    void closeStreams() {
        try {
            // Closing the socket makes a blocking read in run() fail, and run() then calls
            // closeConnection; an OPENING connection is closed here directly, since run() reads
            // only while OPEN.
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        if (state == OPENING) {
            closeConnection();
        }
    }

    @Override
    void closeConnection() {
        // The state check under the lock lets only the first call go on; the rest runs outside the
        // lock.
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
        }
        stopCRLFKeepAlive();
        ConnectionTable table = tls ? TlsTransport.connectionTable : TcpTransport.connectionTable;
        // Removed only if the table still maps its TransportInfo to this connection, so a newer
        // connection to the same peer stays in place.
        if (table != null && table.get(transportInfo) == this) {
            table.remove(this);
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        log.debug("closed " + this);
        ConnectionClosedCallback cb = connectionClosedCallback;
        // Cleared before the call, so the callback is told at most once.
        connectionClosedCallback = null;
        if (cb != null) {
            cb.connectionClosed(transportInfo);
        }
    }

    public void run() {
        // Counts consecutive CR or LF bytes read between messages.
        int crlf = 0;
        try {
            while (state == OPEN) {
                // A mark of one byte is enough to push back the first byte of a message.
                in.mark(1);
                int b = in.read();
                if (b == -1) {
                    break;
                }
                if (b == '\r' || b == '\n') {
                    crlf++;
                    // Four bytes, CRLFCRLF, form a ping and get a pong.
                    if (crlf == 4) {
                        // ping: answer pong
                        crlf = 0;
                        write(PONG);
                    } else if (crlf == 2 && in.available() == 0 && keepAliveCRLFJob != null) {
                        // pong: the peer is alive, the next ping after the full interval
                        crlf = 0;
                        // Two bytes with nothing more buffered, while a keep-alive job exists,
                        // count as a pong; restarting the keep-alive waits the full interval
                        // before the next ping.
                        startClientKeepAlive();
                    }
                    continue;
                }
                // Any other byte starts a message: the counter resets and the byte goes back into
                // the stream for the parser.
                crlf = 0;
                in.reset();
                readMessage();
            }
        } catch (IOException e) {
            // An error on an OPEN connection is logged; once the connection is closed, a failing
            // read is expected.
            if (state == OPEN) {
                logRecv.debug("read ended " + this + ": " + e);
            }
        } catch (Throwable e) {
            logRecv.error("read error " + this, e);
        }
        // Reached however the loop ended, so every reader leaves a closed connection behind.
        closeConnection();
    }

    private void readMessage() throws IOException {
        SipMessage msg;
        try {
            // A null here means the stream ended before any header.
            msg = SipMessage.parseHeaders(in, true);
            if (msg == null) {
                throw new IOException("end of stream");
            }
            msg.parseBody(in);
        } catch (SipException e) {
            // the framing is lost: the stream can't be read any further
            throw new IOException("Parsing error " + this + ": " + e.getMessage(), e);
        }
        if (logRecv.isDebugEnabled()) {
            logRecv.debug(printReceivedMessage(msg.toString()));
        }
        receiveCounter.getAndIncrement();
        // Each message received resets the connection's expiry time.
        TcpTransport.resetExpiredTime(this);
        // Each message gets its own TransportInfo bound to this connection.
        TransportInfo ti = new TransportInfo(remoteHost, remotePort, listenPoint);
        ti.setConnection(this);
        try {
            msg.lock();
            msg.messageCheck();
            if (msg.isRequest()) {
                TransportManager.checkViaReceived((SipRequest) msg, ti);
            }
        } catch (SipException e) {
            logRecv.error("Bad message " + this + ": " + e.getMessage());
            // A bad request gets a 400 written straight to the connection, except an ACK, which
            // has no response; a bad response is only logged and dropped.
            if (msg.isRequest() && !"ACK".equals(((SipRequest) msg).getMethod())) {
                try {
                    write(SipUtil.buildResponse400((SipRequest) msg));
                } catch (SipException e1) {
                    logRecv.error("can't send 400", e1);
                }
            }
            return;
        }
        // Handed to the thread pool so that this loop can go back to reading.
        TransportManager.threadPoolIncomingMessage(msg, ti);
    }
}
