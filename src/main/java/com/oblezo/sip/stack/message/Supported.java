package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Supported</b> SIP header: an option tag the sender supports (RFC 3261 §20.37). A list header.
 */
public class Supported extends SipValueHeader {
    public Supported() {
        super("Supported");
    }

    public Supported(String option) {
        super("Supported", option);
    }

    public static Supported parse(ParseState state) throws SipException {
        return (Supported) parse(new Supported(), state, true);
    }
}
