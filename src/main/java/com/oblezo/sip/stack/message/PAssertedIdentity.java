package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>P-Asserted-Identity</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * P-Asserted-Identity: the identity a trusted network asserts for the user (RFC 3325).
 */
public class PAssertedIdentity extends SipAddress {
    public PAssertedIdentity() {
        super("P-Asserted-Identity");
    }

    public static PAssertedIdentity parse(ParseState state) throws SipException {
        return (PAssertedIdentity) parse(new PAssertedIdentity(), state);
    }
}
