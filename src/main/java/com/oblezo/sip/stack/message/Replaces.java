package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Replaces</b> SIP header: the Call-ID and tags of the dialog to replace (RFC 3891).
 */
public class Replaces extends SipValueHeader {
    public Replaces() {
        super("Replaces");
    }

    public static Replaces parse(ParseState state) throws SipException {
        return (Replaces) parse(new Replaces(), state, false);
    }
}
