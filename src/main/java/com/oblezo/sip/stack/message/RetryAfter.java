package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Retry-After</b> SIP header: delta-seconds with an optional comment and parameters (RFC 3261 §20.33).
 */
public class RetryAfter extends SipValueHeader {
    public RetryAfter() {
        super("Retry-After");
    }

    public static RetryAfter parse(ParseState state) throws SipException {
        return (RetryAfter) parse(new RetryAfter(), state, false);
    }
}
