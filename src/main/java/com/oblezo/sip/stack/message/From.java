/*
 * Represents a SIP From header as a NameAddress plus parameters, with the tag kept as the "tag"
 * parameter. Every static parse overload ends in parse(From, ParseState), which drops an optional
 * "From:" or "f:" prefix, hands the rest to parseAddress and locks the result. Constructors build
 * the header from a URL, a NameAddress or an existing To header.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

/**
 * <b>From</b> SIP header class. Synopsys:
 * <code><pre>
 * From        =  ( "From" / "f" ) HCOLON from-spec
 * from-spec   =  ( name-addr / addr-spec )
 *                    *( SEMI from-param )
 * from-param  =  tag-param / generic-param
 * tag-param   =  "tag" EQUAL token
 * </pre></code>
 *
 * <br/>  Content-type: no
 *
 * <br/>  Extension: no
 */

public class From extends SipAddress {
    public From() {
        super("From");
    }

    public From(String data) throws SipException {
        super("From");
        parse(this, new ParseState(data));
        // parse locks the header, so the flag is cleared afterwards to leave a header built from a
        // string editable.
        readOnly = false;
    }

    public From(SipURL url) throws SipException {
        super("From");
        nameAddress = new NameAddress(url);
    }

    public From(String uri, SipURL url) throws SipException {
        super("From");
        nameAddress = new NameAddress(uri, url);
    }

    public From(String uri, SipURL url, String tag) {
        super("From");
        nameAddress = new NameAddress(uri, url);
        // The tag goes under the same "tag" key that getTag, hasTag and removeTag use.
        setParameterWithoutCheck("tag", tag);
    }

    public From(NameAddress nam_addr) {
        super("From");
        nameAddress = nam_addr;
    }

    public From(NameAddress nadr, Map<String, String> _parameters) {
        this(nadr);
        // The map itself becomes this header's parameters, so later changes through either
        // reference show in both.
        parameters = _parameters;
    }

    public From(To to) {
        super("From");
        // The address is cloned so that editing this From never alters the To it came from.
        nameAddress = (NameAddress) to.nameAddress.clone();
        parameters = to.getParametersClone();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof From)) {
            return false;
        }
        From from = (From) obj;

        if (!nameAddress.equals(from.nameAddress)) {
            return false;
        }
        if (!areParametersEquals(from)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return super.hashCode() * 29 + (nameAddress != null ? nameAddress.hashCode() : 0);
    }

    public Object clone() {
        From clone = (From) (super.clone());
        // NameAddress.clone also clears the copy's cached body and read-only flag, so the clone's
        // address can be changed.
        clone.nameAddress = (NameAddress) nameAddress.clone();
        return clone;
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

    public void removeTag() throws SipException {
        removeParameter("tag");
    }

    // /////////////////////////////////////////
    // /////////////////////////////////////////
    // ///////// Parsing functions
    // /////////////////////////////////////////
    // /////////////////////////////////////////

    public static From parse(SipHeader header) throws SipException {
        return parse(new ParseState(header.getBody()));
    }

    public static From parse(String field_line) throws SipException {
        return parse(new ParseState(field_line));
    }

    public static From parse(ParseState reader) throws SipException {
        return parse(new From(), reader);
    }

    public static From parse(From astub, ParseState reader) throws SipException {
        // skipHeader leaves the position unchanged when neither name is present, so a bare body
        // without a header name also parses.
        reader.skipHeader("From", "f");

        From from = (From) parseAddress(astub, reader);

        from.lock();
        return from;
    }
}
