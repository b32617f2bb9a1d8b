package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Session-Expires</b> SIP header: the session interval in seconds and its refresher (RFC 4028).
 */
public class SessionExpires extends SipValueHeader {
    public SessionExpires() {
        super("Session-Expires");
    }

    public static SessionExpires parse(ParseState state) throws SipException {
        return (SessionExpires) parse(new SessionExpires(), state, false);
    }
}
