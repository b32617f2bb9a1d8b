package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Min-SE</b> SIP header class
 *
 * Synopsys (from RFC 4028):
 *
 * <code>
 *
 * Min-SE  =  "Min-SE" HCOLON delta-seconds *( SEMI extension-param )
 *
 *
 *
 * extension-param= generic-param
 *
 * </code>
 */
public class MinSE extends SipHeaderWithParam {
    long seconds = -1;

    /**
     * Creates an empty MinSE header
     */
    public MinSE() {
        super("Min-SE");
    }

    /**
     * Creates a MinSE header from long seconds
     */
    public MinSE(long delta) {
        super("Min-SE");
        seconds = delta;
        // A header built from a number is locked at once.
        lock();
    }

    /**
     * Creates and parses an MinSE header body
     */
    public MinSE(String body) throws SipException {
        super("Min-SE");
        parse(this, new ParseState(body));
        // parse() locks the header; readOnly is cleared right after so it stays editable.
        readOnly = false;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof MinSE)) {
            return false;
        }
        MinSE stimer = (MinSE) obj;
        if (seconds != stimer.seconds) {
            return false;
        }
        if (areParametersEquals(stimer) == false) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Mixes the parameter hash from the superclass with the low 32 bits of seconds.
        return super.hashCode() * 29 + (int) seconds;
    }

    /**
     * Sets MinSE
     */
    public void setMinSE(int value) throws SipException {
        change();
        seconds = value;
    }

    /**
     * Returns MinSE
     */
    public long getMinSE() {
        return seconds;
    }



    /**
     * Parses the Min-SE header body
     */
    public static MinSE parse(SipHeader header) throws SipException {
        return parse(new ParseState(header.getBody()));
    }

    /**
     * Parses the Min-SE header body
     */
    public static MinSE parse(String field_line) throws SipException {
        return parse(new ParseState(field_line));
    }

    /**
     * Parses the Min-SE header body
     */
    public static MinSE parse(ParseState reader) throws SipException {
        return parse(new MinSE(), reader);
    }

    /**
     * Parses the Min-SE header body
     */
    public static MinSE parse(MinSE astub, ParseState reader) throws SipException {
        reader.skipHeader("Min-SE");
        reader.skipSpaces();
        String str;
        // Seconds run to the first ';', e.g. "90;x=1" gives 90 with pos left on the ';' for
        // parameter parsing.
        int ch = reader.indexOf(';');
        if (ch != -1) {
            str = reader.substring(reader.pos, ch).trim();
            reader.pos = ch;
        } else {
            str = reader.substring(reader.pos);
            // The length field holds the same value that length() returns.
            reader.pos = reader.length;
        }
        try {
            // Trimmed here because the branch without ';' does not trim.
            astub.seconds = Long.parseLong(str.trim());
        } catch (Throwable e) {
            // pos has already moved, so the "<@>" mark in the message sits after the number.
            throw new SipException("Wrong Min-SE body: " + reader.toDebugString());
        }
        astub.parseParameters(reader, false);
        astub.lock();
        return astub;
    }


    public String generateBody() {
        StringBuilder buf = new StringBuilder();
        // An unset header generates "-1".
        buf.append(seconds);
        writeParameters(buf);
        return buf.toString();
    }
}
