package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Content-Type</b> SIP header: the media type of the body, type/subtype with parameters (RFC 3261 §20.15).
 */
public class ContentType extends SipValueHeader {
    public ContentType() {
        super("Content-Type");
    }

    public static ContentType parse(ParseState state) throws SipException {
        return (ContentType) parse(new ContentType(), state, false);
    }
}
