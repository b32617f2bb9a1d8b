package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Require</b> SIP header: an option tag the receiver must support (RFC 3261 §20.32). A list header.
 */
public class Require extends SipValueHeader {
    public Require() {
        super("Require");
    }

    public Require(String option) {
        super("Require", option);
    }

    public static Require parse(ParseState state) throws SipException {
        return (Require) parse(new Require(), state, true);
    }
}
