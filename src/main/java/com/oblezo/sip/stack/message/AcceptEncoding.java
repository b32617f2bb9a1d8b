package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Accept-Encoding</b> SIP header: the content codings the sender accepts (RFC 3261 §20.2). A list header.
 */
public class AcceptEncoding extends SipValueHeader {
    public AcceptEncoding() {
        super("Accept-Encoding");
    }

    public static AcceptEncoding parse(ParseState state) throws SipException {
        return (AcceptEncoding) parse(new AcceptEncoding(), state, true);
    }
}
