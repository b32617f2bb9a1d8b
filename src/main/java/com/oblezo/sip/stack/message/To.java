package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>To</b> SIP header class. Synopsys:
 * <code><pre>
 * To        =  ( "To" / "t" ) HCOLON ( name-addr / addr-spec ) *( SEMI to-param )
 * to-param  =  tag-param / generic-param
 * </pre></code>
 */
public class To extends SipAddress {
    public To() {
        super("To");
    }

    public To(NameAddress nameAddress) {
        super("To");
        this.nameAddress = nameAddress;
    }

    public String getTag() {
        return getParameter("tag");
    }

    public boolean hasTag() {
        return hasParameter("tag");
    }

    public void setTag(String tag) throws SipException {
        setParameter("tag", tag);
    }

    public static To parse(ParseState state) throws SipException {
        return (To) parse(new To(), state);
    }
}
