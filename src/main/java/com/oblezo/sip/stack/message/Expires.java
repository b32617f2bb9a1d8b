package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Expires</b> SIP header class. Synopsys:
 * <code><pre>
 * Expires           =  "Expires" HCOLON delta-seconds
 * delta-seconds     =  1*DIGIT
 *                    (should be in range from 0 to (2**32)-1)
 * </pre></code>
 *
 *<br/>Extension: no
 */
public class Expires extends SipHeader {
    /**
     * Header body (only digits).
     */
    long seconds = -1;

    /**
     * Creates an empty Expires header
     */
    public Expires() {
        super("Expires");
    }

    public Expires(long delta_seconds) throws SipException {
        super("Expires");
        // The mask rejects any value with upper 32 bits set, which covers every negative number,
        // e.g. -1 and 4294967296 fail, 4294967295 passes.
        if ((delta_seconds & 0xFFFFFFFF00000000l) != 0) {
            throw new SipException(
                    "value must be in range 0..(2**32)-1, not:" + delta_seconds);
        }
        seconds = delta_seconds;
        // A header built from a number is locked at once.
        lock();
    }

    /**
     * Creates and parses an Expires header body
     */
    public Expires(String body) throws SipException {
        super("Expires");
        parse(this, new ParseState(body));
        // parse() locks the header; readOnly is cleared right after so it stays editable.
        readOnly = false;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Expires)) {
            return false;
        }
        Expires addr = (Expires) obj;
        if (seconds != addr.seconds) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The cast keeps the low 32 bits, so large values hash negative; only consistency with
        // equals matters.
        return (int) seconds;
    }

    public Object clone() {
        return super.clone();
    }

    /**
     * Returns value of the Expires
     */
    public long getExpires() {
        return seconds;
    }

    /**
     * Sets value of the Expires
     */
    public void setExpires(long seconds_) throws SipException {
        // change() runs before the range check, so a read-only header fails even for a valid
        // value.
        change();
        if ((seconds_ & 0xFFFFFFFF00000000l) != 0) {
            throw new SipException(
                    "expires must be in range 0..(2**32)-1, not:" + seconds_);
        }
        seconds = seconds_;
    }

    /*
     * Parsing
     */

    /**
     * Parses the Expires header body
     */
    public static Expires parse(SipHeader header) throws SipException {
        return parse(new ParseState(header.getBody()));
    }

    /**
     * Parses the Expires header body
     */
    public static Expires parse(String body) throws SipException {
        return parse(new ParseState(body));
    }

    /**
     * Parses the Expires header body
     */
    public static Expires parse(ParseState reader) throws SipException {
        return parse(new Expires(), reader);
    }

    /**
     * Parses the Expires header body
     */
    public static Expires parse(Expires expires, ParseState reader) throws SipException {
        reader.skipHeader("Expires");
        reader.skipSpaces();
        // The whole rest of the body must be the number; trailing text such as "3600;x" is
        // rejected.
        String str = reader.substring(reader.pos);
        expires.seconds = parseExpires(str);
        expires.lock();
        return expires;
    }


    public String generateBody() {
        // An unset header generates "-1".
        return Long.toString(seconds);
    }

    static long parseExpires(String str) throws SipException {
        // null means absent and yields -1, the same as the unset default.
        if (str == null) {
            return -1;
        }
        long sec = -1;
        try {
            sec = Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            throw new SipException("Illegal expires: " + str);
        }
        // Same range as the numeric checks, applied to parsed text; "4294967296" is rejected.
        if (sec < 0 || sec > 0xFFFFFFFFL) {
            throw new SipException("Out of range expires: " + sec);
        }
        return sec;
    }

    public long getDeltaSeconds() {
        return getExpires();
    }

    public void setDeltaSeconds(long delta_seconds) throws SipException {
        setExpires(delta_seconds);
    }

}
