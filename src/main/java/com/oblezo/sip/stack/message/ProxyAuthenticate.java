package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Challenge;

/**
 * <b>Proxy-Authenticate</b> SIP header: a challenge of a proxy in a 407 (RFC 3261 §20.27). One header holds one challenge; its commas belong to it.
 */
public class ProxyAuthenticate extends SipHeader {
    Challenge challenge;

    public ProxyAuthenticate(Challenge challenge) {
        super("Proxy-Authenticate");
        this.challenge = challenge;
    }

    public Challenge getChallenge() {
        return challenge;
    }

    /**
     * @param scheme the scheme to assume when the value does not start with one; may be null
     */
    public static ProxyAuthenticate parse(ParseState state, String scheme) throws SipException {
        state.skipHeader("Proxy-Authenticate");
        Challenge challenge = Challenge.parse(state, scheme);
        if (challenge == null) {
            return null;
        }
        ProxyAuthenticate header = new ProxyAuthenticate(challenge);
        header.lock();
        return header;
    }

    public String generateBody() {
        return challenge.generateBody();
    }
}
