package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Alert-Info</b> SIP header: a <URI> of an alternative ring tone (RFC 3261 §20.4). A list header.
 */
public class AlertInfo extends SipValueHeader {
    public AlertInfo() {
        super("Alert-Info");
    }

    public static AlertInfo parse(ParseState state) throws SipException {
        return (AlertInfo) parse(new AlertInfo(), state, true);
    }
}
