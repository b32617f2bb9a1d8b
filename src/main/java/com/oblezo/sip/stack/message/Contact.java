package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Contact</b> SIP header: <code>( name-addr / addr-spec ) *( SEMI generic-param )</code>.
 * Contact: a place where the sender can be reached (RFC 3261 §20.10).
 */
public class Contact extends SipAddress {
    public Contact() {
        super("Contact");
    }

    public Contact(NameAddress nameAddress) {
        super("Contact");
        this.nameAddress = nameAddress;
    }

    public static Contact parse(ParseState state) throws SipException {
        return (Contact) parse(new Contact(), state);
    }
}
