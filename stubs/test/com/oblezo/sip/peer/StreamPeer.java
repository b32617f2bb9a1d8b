/*
 * Opens its listening socket in the constructor and starts a daemon thread that accepts
 * connections until close(); each accepted connection is counted in connections and served on its
 * own daemon thread. silent is read once when a connection starts, pong at each ping and
 * closeAfterAnswer after each answer, so tests can change them while the peer runs. All
 * connections share raw, written under its lock. keyStore() makes the certificate file once, and
 * later calls, including the TLS setup of CmsHessianServer, reuse it.
 */
package com.oblezo.sip.peer;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ServerTransaction;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test peer: a SIP server on 127.0.0.1 over TCP or TLS, for what SIPp can't do here. It answers
 * each request with 200 OK (built with the project's message classes), or only records the bytes
 * it gets (silent, answering CRLF pings or not), or closes the connection after its answer.
 */
public class StreamPeer {
    public static final String STORE_PASS = "changeit";
    public final int port;
    public final AtomicInteger connections = new AtomicInteger();
    public final ByteArrayOutputStream raw = new ByteArrayOutputStream();
    public volatile boolean silent;
    /** when silent: a CRLF pong to each CRLFCRLF ping (RFC 5626) */
    public volatile boolean pong;
    public volatile boolean closeAfterAnswer;
    private final ServerSocket server;

    public StreamPeer(boolean tls) throws Exception {
        if (tls) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                ks.load(in, STORE_PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASS.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            server = ctx.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        } else {
            server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        }
        port = server.getLocalPort();
        Thread t = new Thread(this::acceptLoop, "StreamPeer " + port);
        t.setDaemon(true);
        t.start();
    }

    /**
     * A self-signed PKCS12 store for 127.0.0.1, made once with the JDK's keytool.
     */
    public static synchronized File keyStore() throws Exception {
        File f = new File("target/test-sip.p12");
        if (!f.exists()) {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "sip", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12", "-keystore", f.getPath(),
                    "-storepass", STORE_PASS, "-keypass", STORE_PASS).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        return f;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                connections.incrementAndGet();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (silent) {
                int b;
                int crlf = 0;
                while ((b = in.read()) != -1) {
                    synchronized (raw) {
                        raw.write(b);
                    }
                    crlf = b == '\r' || b == '\n' ? crlf + 1 : 0;
                    if (crlf == 4 && pong) {
                        crlf = 0;
                        out.write(new byte[]{'\r', '\n'});
                        out.flush();
                    }
                }
                return;
            }
            SipMessage msg;
            while ((msg = SipMessage.parseHeaders(in, true)) != null) {
                msg.parseBody(in);
                if (!msg.isRequest()) {
                    continue;
                }
                SipRequest req = (SipRequest) msg;
                if (!req.getMethod().equals("ACK")) {
                    out.write(ServerTransaction.createResponse(req, 200, "OK").getMessageAsBytes());
                    out.flush();
                }
                if (closeAfterAnswer) {
                    Thread.sleep(300);
                    return;
                }
            }
        } catch (Exception e) {
            // connection ends
        }
    }

    public void close() throws Exception {
        server.close();
    }
}
