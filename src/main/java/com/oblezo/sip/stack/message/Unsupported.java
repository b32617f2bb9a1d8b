package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Unsupported</b> SIP header: an option tag the server does not support (RFC 3261 §20.40). A list header.
 */
public class Unsupported extends SipValueHeader {
    public Unsupported() {
        super("Unsupported");
    }

    public static Unsupported parse(ParseState state) throws SipException {
        return (Unsupported) parse(new Unsupported(), state, true);
    }
}
