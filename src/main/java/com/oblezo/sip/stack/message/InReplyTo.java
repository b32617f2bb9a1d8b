package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>In-Reply-To</b> SIP header class.
 * Synopsys (from <b>RFC 3261</b>): <code><pre>
 * In-Reply-To = "In-Reply-To" HCOLON callid *(COMMA callid)
 * </pre></code>
 *
 *<br/> The body is store as String.
 *
 *<br/>Extension: no
 */
public class InReplyTo extends SipHeader {
    /**
     * Header body (except parameters).
     */
    String callId;

    /**
     * Creates an empty In-Reply-To header
     */
    public InReplyTo() {
        super("In-Reply-To");
    }

    /**
     * Creates and parses an In-Reply-To header body
     */
    public InReplyTo(String body) throws SipException {
        super("In-Reply-To");
        parse(this, new ParseState(body));
        // parse() locks the header; readOnly is cleared right after so it stays editable.
        readOnly = false;
    }

    /**
     * Parses the In-Reply-To header body
     */
    public static InReplyTo parse(ParseState reader) throws SipException {
        return parse(new InReplyTo(), reader);
    }

    /**
     * Parses the In-Reply-To header body
     */
    public static InReplyTo parse(InReplyTo asub, ParseState reader) throws SipException {
        reader.skipHeader("In-Reply-To");
        reader.skipSpaces();
        // An empty body returns null rather than the stub.
        if (reader.isEOL()) {
            return null;
        }
        // Only the first call-id is kept, e.g. "a@h, b@h" gives "a@h" with pos left on the ','.
        int ch = reader.indexOf(',');
        if (ch == -1) {
            asub.callId = reader.substring(reader.pos).trim();
            reader.pos = reader.length();
        } else {
            asub.callId = reader.substring(reader.pos, ch).trim();
            reader.pos = ch;
        }

        asub.lock();
        return asub;
    }

    public String generateBody() {
        // Generates only the one stored call-id.
        return callId;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof InReplyTo)) {
            return false;
        }
        InReplyTo addr = (InReplyTo) obj;
        if (callId == null ? addr.callId != null : !callId.equals(addr.callId)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return callId != null ? callId.hashCode() : 0;
    }

    /**
     * Returns value of the Call-ID
     */
    public String getCallId() {
        return callId;
    }

    /**
     * Sets value of the Call-ID
     */
    public void setCallId(String callId) throws SipException {
        change();

        this.callId = callId;
    }
}
