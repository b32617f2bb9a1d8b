package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Allow</b> SIP header: a method the sender supports (RFC 3261 §20.5). A list header.
 */
public class Allow extends SipValueHeader {
    public Allow() {
        super("Allow");
    }

    public static Allow parse(ParseState state) throws SipException {
        return (Allow) parse(new Allow(), state, true);
    }
}
