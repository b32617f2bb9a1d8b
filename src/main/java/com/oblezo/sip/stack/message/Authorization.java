package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Credential;

/**
 * <b>Authorization</b> SIP header: the credentials of a user agent for a WWW-Authenticate challenge (RFC 3261 §20.7). One header holds one credential; its commas belong to it.
 */
public class Authorization extends SipHeader {
    Credential credential;

    public Authorization(Credential credential) {
        super("Authorization");
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }

    /**
     * @param scheme the scheme to assume when the value does not start with one; may be null
     */
    public static Authorization parse(ParseState state, String scheme) throws SipException {
        state.skipHeader("Authorization");
        Credential credential = Credential.parse(state, scheme);
        if (credential == null) {
            return null;
        }
        Authorization header = new Authorization(credential);
        header.lock();
        return header;
    }

    public String generateBody() {
        return credential.generateBody();
    }
}
