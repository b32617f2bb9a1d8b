package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Min-Expires</b> SIP header class. Synopsys:
 * <code><pre>
 * Min-Expires       =  "Min-Expires" HCOLON delta-seconds
 * delta-seconds     =  1*DIGIT
 *                            (should be in range from 0 to (2**32)-1)
 * </pre></code>
 *
 *<br/>Extension: no
 */
public class MinExpires extends SipHeader {
    /**
     * Header body (only digits).
     */
    long seconds = -1;

    /**
     * Creates an empty MinExpires header
     */
    public MinExpires() {
        super("Min-Expires");
    }

    /**
     * Creates a MinExpires header by a long seconds value
     */
    public MinExpires(long seconds_) throws SipException {
        super("Min-Expires");
        // The mask rejects any value with upper 32 bits set, including every negative, e.g. -1 and
        // 4294967296 fail.
        if ((seconds_ & 0xFFFFFFFF00000000l) != 0) {
            throw new SipException("Min-Expires must be in range 0..(2**32)-1, not:" + seconds_);
        }
        seconds = seconds_;
        // A header built from a number is locked at once.
        lock();
    }

    /**
     * Creates and parses an MinExpires header body
     */
    public MinExpires(String body) throws SipException {
        super("Min-Expires");
        parse(this, new ParseState(body));
        // parse() locks the header; readOnly is cleared right after so it stays editable.
        readOnly = false;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof MinExpires)) {
            return false;
        }
        MinExpires addr = (MinExpires) obj;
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
     * Returns the MinExpires
     */
    public long getMinExpires() {
        return seconds;
    }

    /**
     * Sets the MinExpires
     */
    public void setMinExpires(long seconds_) throws SipException {
        // change() runs before the range check, so a read-only header fails even for a valid
        // value.
        change();
        if ((seconds_ & 0xFFFFFFFF00000000l) != 0) {
            throw new SipException("Min-Expires must be in range 0..(2**32)-1, not:" + seconds_);
        }
        seconds = seconds_;
    }

    /*
     * Parsing
     */

    /**
     * Parses the MinExpires header body
     */
    public static MinExpires parse(SipHeader header) throws SipException {
        return parse(new ParseState(header.getBody()));
    }

    /**
     * Parses the MinExpires header body
     */
    public static MinExpires parse(String body) throws SipException {
        return parse(new ParseState(body));
    }

    /**
     * Parses the MinExpires header body
     */
    public static MinExpires parse(ParseState reader) throws SipException {
        return parse(new MinExpires(), reader);
    }

    /**
     * Parses the MinExpires header body
     */
    public static MinExpires parse(MinExpires minexp, ParseState reader) throws SipException {
        reader.skipHeader("Min-Expires");
        reader.skipSpaces();
        // The whole rest of the body is parsed as one decimal long; "60;x" is rejected.
        String str = reader.substring(reader.pos);
        try {
            long value = Long.parseLong(str.trim());
            if ((value & 0xFFFFFFFF00000000l) != 0) {
                throw new SipException("Min-Expires must be in range 0..(2**32)-1, not:" + value);
            }
            minexp.seconds = value;
        } catch (Throwable e) {
            throw new SipException("Wrong Min-Expires body: " + str);
        }
        minexp.lock();
        return minexp;
    }


    public String generateBody() {
        return Long.toString(seconds);
    }

}
