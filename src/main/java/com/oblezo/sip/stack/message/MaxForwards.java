/*
 * Reads the Max-Forwards value into an int hop count and writes it back; parse consumes the rest
 * of the line and returns a locked header.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Max-Forwards</b> SIP header: <code>Max-Forwards = "Max-Forwards" HCOLON 1*DIGIT</code>, the hops a
 * request may still take, 0 to 255 (RFC 3261 §20.22).
 */
public class MaxForwards extends SipHeader {
    int hops;

    public MaxForwards() {
        super("Max-Forwards");
    }

    public static MaxForwards parse(ParseState state) throws SipException {
        state.skipHeader("Max-Forwards");
        String text = state.substring(state.pos).trim();
        // The whole rest of the line is taken, so "70 x" fails as a non-number rather than leaving
        // text behind.
        state.pos = state.length();
        if (text.length() == 0) {
            return null;
        }
        MaxForwards maxForwards = new MaxForwards();
        try {
            maxForwards.hops = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // A non-number becomes -1, so the one range check below rejects it just as it rejects
            // "256".
            maxForwards.hops = -1;
        }
        if (maxForwards.hops < 0 || maxForwards.hops > 255) {
            throw new SipException("Wrong Max-Forwards: " + text);
        }
        maxForwards.lock();
        return maxForwards;
    }

    public String generateBody() {
        return Integer.toString(hops);
    }
}
