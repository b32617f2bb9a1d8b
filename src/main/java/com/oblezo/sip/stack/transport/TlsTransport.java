/*
 * Static holder of the TLS settings, listen points, connection table and counters, laid out like
 * TcpTransport with separate copies of every setting. In addition it builds an SSLContext from an
 * optional key store and from any number of trusted certificate stores, and caches it. Each setter
 * that feeds the context clears the cache under the class lock, and getSSLContext rebuilds it
 * under the same lock on its next call. The client socket factory and the listen and send methods
 * go through this context and OioTlsTransport.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS transport: as TcpTransport, plus the SSL context built from the key store and the trusted
 * certificate stores.
 */
public class TlsTransport {
    static final Logger logKeepAlive = LoggerFactory.getLogger("TlsKeepAlive");
    static final Logger logSend = LoggerFactory.getLogger("TlsSend");
    static final Logger logRecv = LoggerFactory.getLogger("TlsRecv");
    static final Logger logConn = LoggerFactory.getLogger("TlsConn");
    static final Logger logCert = LoggerFactory.getLogger("TlsCert");

    static final ListenPointList listenPoints = new ListenPointList();
    static final AtomicInteger idGenerator = new AtomicInteger();
    static final AtomicLong sendMessagesNumber = new AtomicLong();
    static final AtomicLong receiveMessagesNumber = new AtomicLong();
    static int backlog = 200;
    static int soTimeout = 1000;
    static long connKeepAlive = 5 * 60000;
    static boolean crlfKeepAlive;
    static long crlfSendPingMs;
    static long crlfWaitPongMs;
    static boolean acceptIncomingConnection = true;
    static long cleaningInterval = 60000;
    static int connectionTimeout = 10000;
    static volatile ConnectionTable connectionTable;
    static boolean useNio;
    static boolean needClientAuth;

    /**
     * Protocol name passed to SSLContext.getInstance when the context is built.
     */
    static String tlsVersion = "TLS";
    static String keyStoreFile;
    static String keyStorePass;
    static String keyStoreKeyPass;
    /**
     * Both store formats default to the JVM's default KeyStore type.
     */
    static String keyStoreFormat = KeyStore.getDefaultType();
    static String certStoreFormat = KeyStore.getDefaultType();
    static String keyStoreProvider;
    /**
     * Each entry is {file, password} of one trusted certificate store. Entries are only ever added
     * here.
     */
    static final List<String[]> trusted = new ArrayList<String[]>();
    /**
     * Cached context. Null means the next getSSLContext call builds it again. It is read and
     * written only under the class lock.
     */
    private static SSLContext sslContext;

    public static void setBacklog(int backlog) {
        TlsTransport.backlog = backlog;
    }

    public static void setConnKeepAlive(long ms) {
        connKeepAlive = ms;
    }

    public static void setCRLFKeepAlive(boolean on, long sendPingMs, long waitPongMs) {
        crlfKeepAlive = on;
        crlfSendPingMs = sendPingMs;
        crlfWaitPongMs = waitPongMs;
    }

    public static void setAcceptIncomingConnection(boolean accept) {
        acceptIncomingConnection = accept;
    }

    public static void setCleaningInterval(long ms) {
        cleaningInterval = ms;
    }

    public static void setConnectionTimeout(int ms) {
        connectionTimeout = ms;
    }

    public static void setUseNio(boolean useNio) {
        TlsTransport.useNio = useNio;
    }

    public static void createConnectionTable() {
        if (connectionTable != null) {
            connectionTable.close();
        }
        connectionTable = new ConnectionTable(logConn, backlog, cleaningInterval);
    }

    /**
     * This setter and those below clear the cached context under the same lock, so the next
     * getSSLContext uses the new values. Sockets opened before that keep the context they were
     * made with.
     */
    public static synchronized void setTlsVersion(String v) {
        tlsVersion = v;
        sslContext = null;
    }

    public static synchronized void setKeyStoreFile(String file) {
        keyStoreFile = file;
        sslContext = null;
    }

    public static synchronized void setKeyStorePass(String pass) {
        keyStorePass = pass;
        sslContext = null;
    }

    public static synchronized void setKeyStoreKeyPass(String pass) {
        keyStoreKeyPass = pass;
        sslContext = null;
    }

    public static synchronized void setKeyStoreFormat(String format) {
        keyStoreFormat = format;
        sslContext = null;
    }

    public static synchronized void setCertStoreFormat(String format) {
        certStoreFormat = format;
        sslContext = null;
    }

    public static synchronized void setKeyStoreProvider(String provider) {
        keyStoreProvider = provider;
        sslContext = null;
    }

    /**
     * Stores accumulate, and the certificates of all added stores are trusted together.
     */
    public static synchronized void addTrusted(String file, String pass) {
        trusted.add(new String[]{file, pass});
        sslContext = null;
    }

    /**
     * Unlike the key and trust setters, this is not synchronized and does not clear the cached
     * context.
     */
    public static void setNeedClientAuth(boolean need) {
        needClientAuth = need;
    }

    /**
     * The provider, when set and non-empty, applies to both key stores and certificate stores. A
     * null password loads the store without one. Any failure, including a missing file, becomes a
     * SipException whose message contains "what". addListenPointSearchFreePort depends on that
     * text.
     */
    private static KeyStore loadStore(String file, String pass, String format, String what) throws SipException {
        try {
            KeyStore ks = keyStoreProvider != null && keyStoreProvider.length() > 0
                    ? KeyStore.getInstance(format, keyStoreProvider) : KeyStore.getInstance(format);
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, pass != null ? pass.toCharArray() : null);
            }
            return ks;
        } catch (Exception e) {
            throw new SipException("Can't load " + what + " " + file + ": " + e, e);
        }
    }

    /**
     * The context of the key store (own certificate) and of the trusted stores; without trusted
     * stores the server chains are checked by DummyTrustManager.
     */
    public static synchronized SSLContext getSSLContext() throws SipException {
        if (sslContext != null) {
            return sslContext;
        }
        KeyManager[] kms = null;
        // Without a key store file, kms stays null, and SSLContext.init then uses its default key
        // managers.
        if (keyStoreFile != null) {
            KeyStore ks = loadStore(keyStoreFile, keyStorePass, keyStoreFormat, "key-store");
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The key password falls back to the store password when it is not set.
                String kp = keyStoreKeyPass != null ? keyStoreKeyPass : keyStorePass;
                kmf.init(ks, kp != null ? kp.toCharArray() : null);
                kms = kmf.getKeyManagers();
            } catch (Exception e) {
                throw new SipException("Can't use key-store " + keyStoreFile + ": " + e, e);
            }
        }
        TrustManager[] tms;
        if (trusted.isEmpty()) {
            tms = new TrustManager[]{new DummyTrustManager()};
        } else {
            try {
                // An empty in-memory store that collects every certificate of every trusted store.
                KeyStore all = KeyStore.getInstance(KeyStore.getDefaultType());
                all.load(null, null);
                int n = 0;
                for (String[] t : trusted) {
                    KeyStore ks = loadStore(t[0], t[1], certStoreFormat, "certificate-store");
                    for (String alias : java.util.Collections.list(ks.aliases())) {
                        // Aliases are renamed t0, t1 and so on in loading order, so the same alias
                        // in two stores cannot overwrite an entry. For example, stores with 2 and
                        // 3 entries give t0 to t4.
                        all.setCertificateEntry("t" + (n++), ks.getCertificate(alias));
                    }
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(all);
                tms = tmf.getTrustManagers();
            } catch (SipException e) {
                throw e;
            } catch (Exception e) {
                throw new SipException("Can't use certificate-store: " + e, e);
            }
        }
        try {
            // The context is cached only after init succeeds. After a failure the cache stays
            // empty and the next call tries again.
            SSLContext ctx = SSLContext.getInstance(tlsVersion);
            ctx.init(kms, tms, null);
            sslContext = ctx;
            return ctx;
        } catch (Exception e) {
            throw new SipException("Can't create SSL context " + tlsVersion + ": " + e, e);
        }
    }

    /**
     * Builds the context or reuses the cached one, so the factory reflects the settings in force
     * at the time of the call.
     */
    public static SSLSocketFactory getClientSSLSocketFactory() throws SipException {
        return getSSLContext().getSocketFactory();
    }

    public static boolean addListenPoint(InetAddress host, int port) throws SipException {
        return OioTlsTransport.addListenPoint(host, port);
    }

    public static boolean removeListenPoint(InetAddress host, int port) {
        try {
            return OioTlsTransport.removeListenPoint(host, port);
        } catch (SipException e) {
            return false;
        }
    }

    public static int addListenPointSearchFreePort(InetAddress host, int first, int last) throws SipException {
        for (int port = first; port <= last; port++) {
            try {
                if (addListenPoint(host, port)) {
                    return port;
                }
            } catch (SipException e) {
                // Messages naming key-store or certificate-store come from building the SSL
                // context. Such an error would repeat on every port, so it ends the search at once
                // instead of being logged as a busy port.
                String m = e.getMessage();
                if (m != null && (m.contains("key-store") || m.contains("certificate-store"))) {
                    throw e;
                }
                logConn.debug("port busy " + host + ":" + port);
            }
        }
        // Reached after every port in the range was tried, or at once when first > last.
        throw new SipException("No free TLS port in host=" + host + " " + first + "-" + last);
    }

    public static void removeAllListenPoints() {
        for (ListenPoint lp : listenPoints.getAllListenPoints()) {
            removeListenPoint(lp.getAddress(), lp.getPort());
        }
        // After this the TLS table is null, so setConnectionClosedCallback throws until
        // createConnectionTable runs again.
        if (connectionTable != null) {
            connectionTable.close();
            connectionTable = null;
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
        OioTlsTransport.sendMessage(msg, ti, flags);
    }

    /**
     * Reuses TcpTransport's logic with the TLS table, which throws when the table is null.
     */
    public static boolean setConnectionClosedCallback(ConnectionClosedCallback cb, TransportInfo ti) throws SipException {
        return TcpTransport.setConnectionClosedCallback(connectionTable, cb, ti);
    }

    /**
     * The shared method picks the TLS keep-alive because c.tls is set on TLS connections.
     */
    static void resetExpiredTime(Connection c) {
        TcpTransport.resetExpiredTime(c);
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
