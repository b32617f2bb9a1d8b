/*
 * Represents a SIP request as a method and a request URI layered on SipMessage's headers;
 * getStartLine joins them with SIP_VERSION. Setters call change() before writing a field, so a
 * SipException from it leaves the field untouched. The header helpers delegate to the inherited
 * header methods by header name.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * A SIP request: <code>Method SP Request-URI SP SIP-Version CRLF</code> (RFC 3261 §7.1).
 */
public class SipRequest extends SipMessage {
    String method;
    SipURL requestURL;

    public SipRequest() {
    }

    public boolean isRequest() {
        return true;
    }

    String getStartLine() {
        // Needs requestURL to be set; after the no-argument constructor alone it is null, and this
        // line throws NullPointerException.
        return method + " " + requestURL.generateBody() + " " + SIP_VERSION;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) throws SipException {
        change();
        this.method = method;
    }

    public SipURL getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(SipURL requestURL) throws SipException {
        change();
        this.requestURL = requestURL;
    }

    /**
     * @return the Subscription-State of a NOTIFY, null when there is none
     */
    public SubscriptionState getSubscriptionState() throws SipException {
        return (SubscriptionState) getHeader(SipHeader.SUBSCRIPTION_STATE, true);
    }

    public boolean hasAuthorization() {
        // Tests only whether the header map holds the key; nothing is parsed.
        return headers.containsKey(SipHeader.AUTHORIZATION);
    }

    public boolean hasProxyAuthorization() {
        return headers.containsKey(SipHeader.PROXY_AUTHORIZATION);
    }

    public void removeAuthorizations() throws SipException {
        removeHeaders(SipHeader.AUTHORIZATION);
    }

    public void removeProxyAuthorizations() throws SipException {
        removeHeaders(SipHeader.PROXY_AUTHORIZATION);
    }

    public void setRoutes(Route[] routes) throws SipException {
        // Goes through setHeaders, so it may throw SipException like the other setters.
        setHeaders(SipHeader.ROUTE, routes);
    }

    public void removeRoutes() throws SipException {
        removeHeaders(SipHeader.ROUTE);
    }

    /**
     * @return the RAck of a PRACK, null when there is none
     */
    public RAck getRAck() throws SipException {
        return (RAck) getHeader(SipHeader.RACK, true);
    }

    public void setRAck(RAck rack) throws SipException {
        setHeader(rack);
    }
}
