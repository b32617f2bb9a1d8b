package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Content-Language</b> SIP header: a language of the body (RFC 3261 §20.13). A list header.
 */
public class ContentLanguage extends SipValueHeader {
    public ContentLanguage() {
        super("Content-Language");
    }

    public static ContentLanguage parse(ParseState state) throws SipException {
        return (ContentLanguage) parse(new ContentLanguage(), state, true);
    }
}
