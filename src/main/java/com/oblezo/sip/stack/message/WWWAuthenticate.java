package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Challenge;

/**
 * <b>WWW-Authenticate</b> SIP header: a challenge of a user agent server or registrar in a 401 (RFC 3261 §20.44). One header holds one challenge; its commas belong to it.
 */
public class WWWAuthenticate extends SipHeader {
    Challenge challenge;

    public WWWAuthenticate(Challenge challenge) {
        super("WWW-Authenticate");
        this.challenge = challenge;
    }

    public Challenge getChallenge() {
        return challenge;
    }

    /**
     * @param scheme the scheme to assume when the value does not start with one; may be null
     */
    public static WWWAuthenticate parse(ParseState state, String scheme) throws SipException {
        state.skipHeader("WWW-Authenticate");
        Challenge challenge = Challenge.parse(state, scheme);
        if (challenge == null) {
            return null;
        }
        WWWAuthenticate header = new WWWAuthenticate(challenge);
        header.lock();
        return header;
    }

    public String generateBody() {
        return challenge.generateBody();
    }
}
