package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Refer-To</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * Refer-To: the target of a REFER (RFC 3515).
 */
public class ReferTo extends SipAddress {
    public ReferTo() {
        super("Refer-To");
    }

    public static ReferTo parse(ParseState state) throws SipException {
        return (ReferTo) parse(new ReferTo(), state);
    }
}
