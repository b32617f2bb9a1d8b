package org.jivesoftware.smack.java7;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.kerberos.KerberosPrincipal;

import sun.security.util.HostnameChecker;

@SuppressWarnings("restriction")
public class Java7HostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean foundValidDnsName = false;
        boolean foundValidKerberosName = false;

        // HostnameChecker is a JDK-internal class, which is why the restriction warning is
        // suppressed.
        HostnameChecker checker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
        try {

            // Obtain information about the server.
            Certificate[] chain = session.getPeerCertificates();

            // Only the leaf certificate is matched against the hostname; a mismatch throws and
            // leaves the flag false.
            if (chain.length > 0 && chain[0] instanceof X509Certificate) {
                X509Certificate x509Certificate = (X509Certificate)chain[0];
                try {
                    checker.match(hostname, x509Certificate);
                    foundValidDnsName = true;
                }
                catch (CertificateException e) {
                    // Host name does not match the certificate
                }

            }

        } catch (SSLPeerUnverifiedException e) {
            // No certificates. This strategy will be used if we are using Kerberos/GSSAPI
            try {
                // Without peer certificates the only identity accepted is a Kerberos principal
                // whose name matches the hostname.
                Principal principal = session.getPeerPrincipal();
                // If the strategy is Kerberos do the following verification
                if (principal instanceof KerberosPrincipal) {
                    KerberosPrincipal kerberosPrincipal = (KerberosPrincipal) principal;
                    foundValidKerberosName = HostnameChecker.match(hostname, kerberosPrincipal);
                }

            } catch (SSLPeerUnverifiedException e1) {
                // No identities, therefore cannot verify the server.
            }
        }

        // True only if one of the two checks matched; every other outcome rejects the host.
        return foundValidDnsName || foundValidKerberosName;
    }

}
