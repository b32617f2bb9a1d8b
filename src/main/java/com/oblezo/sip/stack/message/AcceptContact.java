package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Accept-Contact</b> SIP header: feature preferences for the contacts a request may reach (RFC 3841). A list header.
 */
public class AcceptContact extends SipValueHeader {
    public AcceptContact() {
        super("Accept-Contact");
    }

    public static AcceptContact parse(ParseState state) throws SipException {
        return (AcceptContact) parse(new AcceptContact(), state, true);
    }
}
