package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Allow-Events</b> SIP header: an event package the sender supports (RFC 6665). A list header.
 */
public class AllowEvents extends SipValueHeader {
    public AllowEvents() {
        super("Allow-Events");
    }

    public static AllowEvents parse(ParseState state) throws SipException {
        return (AllowEvents) parse(new AllowEvents(), state, true);
    }
}
