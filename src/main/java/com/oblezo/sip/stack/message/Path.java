package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Path</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * Path: a proxy on the path of a REGISTER that wants the requests to the contact (RFC 3327).
 */
public class Path extends SipAddress {
    public Path() {
        super("Path");
    }

    public static Path parse(ParseState state) throws SipException {
        return (Path) parse(new Path(), state);
    }
}
