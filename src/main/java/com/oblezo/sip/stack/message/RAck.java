/*
 * Holds the RSeq number and the CSeq of the response a PRACK acknowledges, read from and written
 * as "rseq cseq-number method". The public constructor copies the numbers and method into a new
 * CSeq, so later changes to the given CSeq do not reach this header.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>RAck</b> SIP header of a PRACK: <code>RAck = "RAck" HCOLON response-num LWS CSeq-num LWS Method</code>
 * (RFC 3262 §7.2), the RSeq and CSeq of the response it acknowledges.
 */
public class RAck extends SipHeader {
    long rSequenceNumber;
    CSeq cseq;

    RAck() {
        super("RAck");
    }

    public RAck(RSeq rseq, CSeq cseq) {
        super("RAck");
        this.rSequenceNumber = rseq.getSequenceNumber();
        this.cseq = new CSeq(cseq.getSequenceNumber(), cseq.getMethod());
    }

    public long getRSequenceNumber() {
        return rSequenceNumber;
    }

    public static RAck parse(ParseState state) throws SipException {
        state.skipHeader("RAck");
        state.skipSpaces();
        if (state.isEOL()) {
            return null;
        }
        RAck rack = new RAck();
        // The RSeq number comes first, read with CSeq's number reader; the rest of the line must
        // then parse as a CSeq.
        rack.rSequenceNumber = CSeq.parseNumber(state, "RAck");
        rack.cseq = CSeq.parse(state);
        // A number was already read, so a missing CSeq part makes the value wrong rather than
        // empty.
        if (rack.cseq == null) {
            throw new SipException("Wrong RAck: " + state.toDebugString());
        }
        rack.lock();
        return rack;
    }

    public String generateBody() {
        return rSequenceNumber + " " + cseq.generateBody();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof RAck)) {
            return false;
        }
        RAck other = (RAck) obj;
        return rSequenceNumber == other.rSequenceNumber && cseq.equals(other.cseq);
    }

    public int hashCode() {
        // The cast keeps only the low 32 bits; equal headers still hash alike.
        return (int) rSequenceNumber * 29 + cseq.hashCode();
    }
}
