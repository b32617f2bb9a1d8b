package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Credential;

/**
 * <b>Proxy-Authorization</b> SIP header: the credentials of a user agent for a Proxy-Authenticate challenge (RFC 3261 §20.28). One header holds one credential; its commas belong to it.
 */
public class ProxyAuthorization extends SipHeader {
    Credential credential;

    public ProxyAuthorization(Credential credential) {
        super("Proxy-Authorization");
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }

    /**
     * @param scheme the scheme to assume when the value does not start with one; may be null
     */
    public static ProxyAuthorization parse(ParseState state, String scheme) throws SipException {
        state.skipHeader("Proxy-Authorization");
        Credential credential = Credential.parse(state, scheme);
        if (credential == null) {
            return null;
        }
        ProxyAuthorization header = new ProxyAuthorization(credential);
        header.lock();
        return header;
    }

    public String generateBody() {
        return credential.generateBody();
    }
}
