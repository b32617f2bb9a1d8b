package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Request-Disposition</b> SIP header: a directive on how proxies handle the request (RFC 3841). A list header.
 */
public class RequestDisposition extends SipValueHeader {
    public RequestDisposition() {
        super("Request-Disposition");
    }

    public static RequestDisposition parse(ParseState state) throws SipException {
        return (RequestDisposition) parse(new RequestDisposition(), state, true);
    }
}
