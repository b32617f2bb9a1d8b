package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Privacy</b> SIP header: the privacy the user asks for; the values after the first are kept as parameters (RFC 3323).
 */
public class Privacy extends SipValueHeader {
    public Privacy() {
        super("Privacy");
    }

    public static Privacy parse(ParseState state) throws SipException {
        return (Privacy) parse(new Privacy(), state, false);
    }
}
