package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Timestamp</b> SIP header: when the request was sent, with an optional delay (RFC 3261 §20.38).
 */
public class TimeStamp extends SipValueHeader {
    public TimeStamp() {
        super("Timestamp");
    }

    public static TimeStamp parse(ParseState state) throws SipException {
        return (TimeStamp) parse(new TimeStamp(), state, false);
    }
}
