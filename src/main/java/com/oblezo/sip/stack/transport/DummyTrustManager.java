/*
 * Supplies the X509TrustManager for TLS. Every client chain is accepted after its issuers are
 * logged. Server chains are logged and then handed to the platform's default X509TrustManager,
 * which is built lazily on first use and then cached.
 */
package com.oblezo.sip.stack.transport;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

/**
 * TrustManager that accepts any client certificate chain;
 * server certificate chains are checked by the platform default trust manager
 */
class DummyTrustManager implements X509TrustManager {
    private static final Logger log = TlsTransport.logCert;
    public static boolean debugMode = true;
    /**
     * Volatile cache of the default manager. Two threads racing on first use may each build one;
     * the last write is kept.
     */
    private volatile X509TrustManager platformTrustManager;
    public DummyTrustManager() {
    }
    private X509TrustManager getPlatformTrustManager() throws CertificateException {
        X509TrustManager tm = platformTrustManager;
        if (tm != null) {
            return tm;
        }
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the JRE's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager it : tmf.getTrustManagers()) {
                if (it instanceof X509TrustManager) {
                    platformTrustManager = (X509TrustManager) it;
                    return platformTrustManager;
                }
            }
        } catch (GeneralSecurityException ex) {
            throw new CertificateException("Can't initialize default trust manager", ex);
        }
        // Reached only when the factory yields no X509TrustManager at all, so server checks fail
        // rather than pass.
        throw new CertificateException("No default X509TrustManager available");
    }
    public void checkClientTrusted(X509Certificate cert[], String authType)
        throws CertificateException {
        // A null chain returns at once. Any non-null chain is only logged, because this method
        // never throws.
        if (cert == null) {
            return;
        }
        for (int i = 0; i < cert.length; i++) {
            X509Certificate certX509 = cert[i];
            log.debug("(dummy)checkClientTrusted#" + i + " " + certX509.getIssuerDN());
        }
    }
    public void checkServerTrusted(X509Certificate cert[], String authType)
        throws CertificateException {
        if (cert != null) {
            for (int i = 0; i < cert.length; i++) {
                X509Certificate certX509 = cert[i];
                log.debug("(dummy)checkServerTrusted#" + i + " " + certX509.getIssuerDN());
            }
        }
        // The verdict comes solely from the default manager; the loop above only logs. A null
        // chain is passed on as is.
        getPlatformTrustManager().checkServerTrusted(cert, authType);
    }
    public X509Certificate[] getAcceptedIssuers() {
        // An empty issuer list is returned.
        return new X509Certificate[0];
    }
}
