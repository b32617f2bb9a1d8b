package com.oblezo.ws.manager;

import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianConnectionFactory;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.client.HessianURLConnectionFactory;
import com.oblezo.android.pico.trustmanager.TlsTrustManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the two members the maker's own Hessian build had on HessianProxyFactory and the
 * served com.caucho:hessian lacks; the CMS managers (CmsManagerBase, v4 WsManager) create it.
 * setSSLCertificateIssuerFilter: HTTPS connections check the server's chain through TlsTrustManager
 * (the platform's check, then an issuer in the list; null or empty for any issuer).
 * init(forceHttps): when true, a connection to an http URL is refused.
 */
public class TlsHessianProxyFactory extends HessianProxyFactory {

    private List<String> sslCertificateIssuerFilter;
    private boolean forceHttps;

    public void setSSLCertificateIssuerFilter(List<String> sslCertificateIssuerFilter) {
        this.sslCertificateIssuerFilter = sslCertificateIssuerFilter;
    }

    public void init(boolean forceHttps) {
        this.forceHttps = forceHttps;
    }

    @Override
    protected HessianConnectionFactory createHessianConnectionFactory() {
        return new HessianURLConnectionFactory() {
            @Override
            public HessianConnection open(URL url) throws IOException {
                if ("https".equalsIgnoreCase(url.getProtocol())) {
                    // the served factory opens the URL as given: this handler hands it the checked connection
                    return super.open(new URL(null, url.toExternalForm(), tls));
                }
                if (forceHttps) {
                    throw new IOException("HTTPS is forced, refused " + url);
                }
                return super.open(url);
            }
        };
    }

    private final URLStreamHandler tls = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url.toExternalForm()).openConnection();
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{new TlsTrustManager(sslCertificateIssuerFilter)}, new SecureRandom());
                connection.setSSLSocketFactory(sc.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            return connection;
        }
    };
}
