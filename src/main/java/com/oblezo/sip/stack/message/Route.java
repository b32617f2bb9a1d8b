package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Route</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * Route: one element of the route set a request is sent through (RFC 3261 §20.34).
 */
public class Route extends SipAddress {
    public Route() {
        super("Route");
    }

    public static Route parse(ParseState state) throws SipException {
        return (Route) parse(new Route(), state);
    }
}
