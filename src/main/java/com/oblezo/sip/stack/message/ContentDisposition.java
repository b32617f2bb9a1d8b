package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Content-Disposition</b> SIP header: how the body is to be treated, as session or render (RFC 3261 §20.11).
 */
public class ContentDisposition extends SipValueHeader {
    public ContentDisposition() {
        super("Content-Disposition");
    }

    public static ContentDisposition parse(ParseState state) throws SipException {
        return (ContentDisposition) parse(new ContentDisposition(), state, false);
    }
}
