package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Accept</b> SIP header: the media types the sender accepts (RFC 3261 §20.1). A list header.
 */
public class Accept extends SipValueHeader {
    public Accept() {
        super("Accept");
    }

    public static Accept parse(ParseState state) throws SipException {
        return (Accept) parse(new Accept(), state, true);
    }
}
