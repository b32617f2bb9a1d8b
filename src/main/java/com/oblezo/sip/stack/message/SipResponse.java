/*
 * Represents a SIP response whose status code and reason phrase are fixed at construction and form
 * the start line after SIP_VERSION. Range checks classify the code, and the header accessors cast
 * what the inherited getHeader and getHeaders return.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * A SIP response: <code>SIP-Version SP Status-Code SP Reason-Phrase CRLF</code> (RFC 3261 §7.2).
 */
public class SipResponse extends SipMessage {
    int statusCode;
    String reasonPhrase;

    public SipResponse(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public boolean isRequest() {
        return false;
    }

    String getStartLine() {
        return SIP_VERSION + " " + statusCode + " " + reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The range is half-open: 183 gives true, while 200 gives false and is caught by
     * isStatusCode2xx.
     */
    public boolean isStatusCode1xx() {
        return statusCode >= 100 && statusCode < 200;
    }

    public boolean isStatusCode2xx() {
        return statusCode >= 200 && statusCode < 300;
    }

    public WWWAuthenticate[] getWWWAuthenticates() throws SipException {
        // The cast needs getHeaders to return an array whose runtime type is WWWAuthenticate[];
        // otherwise it throws ClassCastException.
        return (WWWAuthenticate[]) getHeaders(SipHeader.WWW_AUTHENTICATE);
    }

    public ProxyAuthenticate[] getProxyAuthenticates() throws SipException {
        return (ProxyAuthenticate[]) getHeaders(SipHeader.PROXY_AUTHENTICATE);
    }

    /**
     * @return the RSeq of a reliable provisional response, null when there is none
     */
    public RSeq getRSeq() throws SipException {
        return (RSeq) getHeader(SipHeader.RSEQ, true);
    }

    public void setRSeq(RSeq rseq) throws SipException {
        setHeader(rseq);
    }
}
