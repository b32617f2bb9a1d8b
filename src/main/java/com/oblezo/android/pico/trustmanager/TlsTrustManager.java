/*
 * Checks TLS server certificate chains in up to three stages. First it delegates to the platform's
 * default X509 trust manager. Then, only when the static debugMode is false, it checks the leaf
 * certificate's validity dates. Finally, when an issuer filter list was given, it requires some
 * certificate in the chain whose issuer name starts with one of the filter entries. The static
 * debugMode flag is shared by every instance.
 */
package com.oblezo.android.pico.trustmanager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsTrustManager implements X509TrustManager {

    private static final String TAG = "TlsTrustManager";
    
    /**
     * When true, the validity period of the server certificate is not checked.
     */
    public static boolean debugMode = true;

    /**
     * A null or empty list turns the issuer check off. Entries are prefixes, compared
     * case-insensitively.
     */
    private List<String> tlsCertificateIssuerFilter;



    public TlsTrustManager () {
        tlsCertificateIssuerFilter = null;
    }
    
    public TlsTrustManager (List<String> tlsCertificateIssuerFilter) {
        this.tlsCertificateIssuerFilter = tlsCertificateIssuerFilter;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The platform check runs first, so a chain it rejects never reaches the date or issuer
        // checks. A fresh default manager is built on every call.
        defaultTrustManager().checkServerTrusted(chain, authType);
        if ( !debugMode ) {
            try {
                // Only chain[0], the leaf, has its dates checked. Any exception is replaced by a
                // generic CertificateException.
                chain[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }
        if( (tlsCertificateIssuerFilter != null) && (!tlsCertificateIssuerFilter.isEmpty()) ) {

            boolean isTlsCertificateIssuerMatched = false;
            if (chain == null || chain.length == 0 || authType == null || authType.length() == 0)
                throw new CertificateException("null or zero-length parameter");

            for(X509Certificate cert : chain) {

                String certificateIssuer = cert.getIssuerX500Principal().getName();
                // Example: "CN=Example CA,O=Org" becomes "example ca,o=org", so the filter entry
                // "Example" matches.
                certificateIssuer = certificateIssuer.toLowerCase().replace("cn=", "");

                for (String matchString : tlsCertificateIssuerFilter) {
                    if (certificateIssuer.toLowerCase().startsWith(matchString.toLowerCase())) {
                        isTlsCertificateIssuerMatched = true;
                        break;
                    }
                }
                if (isTlsCertificateIssuerMatched) {
                    // match found
                    break;
                }
            }

            if (!isTlsCertificateIssuerMatched) {
                // match not found
                throw new CertificateException("tls certificate didn't pass authorization");
            }
        }
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Returns the first X509TrustManager from the default factory. The factory is initialised with
     * a null KeyStore, so it uses the platform's default trusted certificates. Factory errors are
     * wrapped in CertificateException.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

}
