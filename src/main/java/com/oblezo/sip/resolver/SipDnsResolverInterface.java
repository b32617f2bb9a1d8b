package com.oblezo.sip.resolver;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolves a SIP target to the places to try, best first (RFC 3263).
 */
public interface SipDnsResolverInterface {
    /**
     * @param proto     URL scheme, "sip" or "sips"
     * @param host      host name or address (or the maddr)
     * @param port      0 when the URL names no port
     * @param transport null when the URL names no transport
     */
    List<Location> lookup(IpPref pref, String proto, String host, int port, String transport)
            throws UnknownHostException;
}
