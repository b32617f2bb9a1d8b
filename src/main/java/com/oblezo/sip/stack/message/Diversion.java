package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Diversion</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * Diversion: where and why a call was diverted (RFC 5806).
 */
public class Diversion extends SipAddress {
    public Diversion() {
        super("Diversion");
    }

    public static Diversion parse(ParseState state) throws SipException {
        return (Diversion) parse(new Diversion(), state);
    }
}
