package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Content-Encoding</b> SIP header: a coding applied to the body (RFC 3261 §20.12). A list header.
 */
public class ContentEncoding extends SipValueHeader {
    public ContentEncoding() {
        super("Content-Encoding");
    }

    public static ContentEncoding parse(ParseState state) throws SipException {
        return (ContentEncoding) parse(new ContentEncoding(), state, true);
    }
}
