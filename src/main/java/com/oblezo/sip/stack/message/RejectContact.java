package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Reject-Contact</b> SIP header: feature sets of contacts a request must not reach (RFC 3841). A list header.
 */
public class RejectContact extends SipValueHeader {
    public RejectContact() {
        super("Reject-Contact");
    }

    public static RejectContact parse(ParseState state) throws SipException {
        return (RejectContact) parse(new RejectContact(), state, true);
    }
}
