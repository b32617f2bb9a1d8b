package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Record-Route</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * Record-Route: a proxy that wants to stay on the path of the dialog (RFC 3261 §20.30).
 */
public class RecordRoute extends SipAddress {
    public RecordRoute() {
        super("Record-Route");
    }

    public static RecordRoute parse(ParseState state) throws SipException {
        return (RecordRoute) parse(new RecordRoute(), state);
    }
}
