package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Call-Info</b> SIP header: a <URI> with more information about the caller or callee (RFC 3261 §20.9). A list header.
 */
public class CallInfo extends SipValueHeader {
    public CallInfo() {
        super("Call-Info");
    }

    public static CallInfo parse(ParseState state) throws SipException {
        return (CallInfo) parse(new CallInfo(), state, true);
    }
}
