package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Referred-By</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * Referred-By: who sent the REFER (RFC 3892).
 */
public class ReferredBy extends SipAddress {
    public ReferredBy() {
        super("Referred-By");
    }

    public static ReferredBy parse(ParseState state) throws SipException {
        return (ReferredBy) parse(new ReferredBy(), state);
    }
}
