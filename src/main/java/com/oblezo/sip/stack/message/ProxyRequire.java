package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Proxy-Require</b> SIP header: an option tag proxies must support (RFC 3261 §20.29). A list header.
 */
public class ProxyRequire extends SipValueHeader {
    public ProxyRequire() {
        super("Proxy-Require");
    }

    public static ProxyRequire parse(ParseState state) throws SipException {
        return (ProxyRequire) parse(new ProxyRequire(), state, true);
    }
}
