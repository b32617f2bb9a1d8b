package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Service-Route</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * Service-Route: a route the registrar gives for later requests (RFC 3608).
 */
public class ServiceRoute extends SipAddress {
    public ServiceRoute() {
        super("Service-Route");
    }

    public static ServiceRoute parse(ParseState state) throws SipException {
        return (ServiceRoute) parse(new ServiceRoute(), state);
    }
}
