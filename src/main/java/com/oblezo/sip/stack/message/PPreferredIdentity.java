package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>P-Preferred-Identity</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * P-Preferred-Identity: the identity the user asks a trusted proxy to assert (RFC 3325).
 */
public class PPreferredIdentity extends SipAddress {
    public PPreferredIdentity() {
        super("P-Preferred-Identity");
    }

    public static PPreferredIdentity parse(ParseState state) throws SipException {
        return (PPreferredIdentity) parse(new PPreferredIdentity(), state);
    }
}
