package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>History-Info</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * History-Info: one entry of the request's retargeting history, with its index (RFC 7044).
 */
public class HistoryInfo extends SipAddress {
    public HistoryInfo() {
        super("History-Info");
    }

    public static HistoryInfo parse(ParseState state) throws SipException {
        return (HistoryInfo) parse(new HistoryInfo(), state);
    }
}
