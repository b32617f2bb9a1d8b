package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Reason</b> SIP header: the protocol, cause and text of why a request was sent (RFC 3326). A list header.
 */
public class Reason extends SipValueHeader {
    public Reason() {
        super("Reason");
    }

    public static Reason parse(ParseState state) throws SipException {
        return (Reason) parse(new Reason(), state, true);
    }
}
