package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Accept-Language</b> SIP header: the languages the sender prefers (RFC 3261 §20.3). A list header.
 */
public class AcceptLanguage extends SipValueHeader {
    public AcceptLanguage() {
        super("Accept-Language");
    }

    public static AcceptLanguage parse(ParseState state) throws SipException {
        return (AcceptLanguage) parse(new AcceptLanguage(), state, true);
    }
}
