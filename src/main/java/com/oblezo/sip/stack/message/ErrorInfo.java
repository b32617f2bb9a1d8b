package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Error-Info</b> SIP header class. Synopsys (from <b>RFC 3261</b>):
 * <code><pre>
 *
 * Error-Info = "Error-Info" HCOLON error-uri *(SEMI generic-param)
 *
 * error-uri = LAQUOT absoluteURI RAQUOT *( SEMI generic-param )
 *
 * </pre></code>
 *
 *<br/>Extension: no
 */
public class ErrorInfo extends SipHeaderWithParam {
    /**
     * Header body (except parameters).
     */
    String url;

    /**
     * Creates an empty ErrorInfo header
     */
    public ErrorInfo() {
        super("Error-Info");
    }

    /**
     * Creates and parses an ErrorInfo header body
     */
    public ErrorInfo(String body) throws SipException {
        super("Error-Info");
        // parse() locks the header; readOnly is cleared right after, so a header built from a
        // string stays editable.
        parse(this, new ParseState(body));
        readOnly = false;
    }

    /**
     * Parses the Error-Info header body
     */
    public static ErrorInfo parse(ParseState reader) throws SipException {
        return parse(new ErrorInfo(), reader);
    }

    /**
     * Parses the Error-Info header body
     */
    public static ErrorInfo parse(ErrorInfo astub, ParseState reader) throws SipException {
        reader.skipHeader("Error-Info");
        reader.skipSpaces();
        // An empty body returns null rather than the stub; the stub itself stays empty and
        // unlocked.
        if (reader.isEOL()) {
            return null;
        }
        if (reader.isChar('<') == false) {
            throw new SipException("Call-Info: inspected '<' :" + reader.toDebugString());
        }
        int ch = reader.indexOf('>');
        if (ch == -1) {
            throw new SipException("Call-Info: can't find '>' :" + reader.toDebugString());
        }
        // The URL is the trimmed text between '<' and the first '>' after it, e.g. "<sip:a@h>;x=1"
        // gives "sip:a@h" and leaves pos on ";x=1" for parameter parsing.
        astub.url = reader.substring(reader.pos + 1, ch).trim();
        reader.pos = ch + 1;
        astub.parseParameters(reader, false);
        // Parsed headers are locked, so later edits have to go through change().
        astub.lock();
        return astub;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('<').append(url).append('>');
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ErrorInfo)) {
            return false;
        }
        ErrorInfo addr = (ErrorInfo) obj;
        if (url == null ? addr.url != null : !url.equals(addr.url)) {
            return false;
        }
        if (!areParametersEquals(addr)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Mixes the parameter hash from the superclass with the URL hash.
        return super.hashCode() * 29 + (url != null ? url.hashCode() : 0);
    }

    /**
     * Returns value of the URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets value of the URL
     */
    public void setUrl(String url) throws SipException {
        change();

        this.url = url;
    }
}
