/*
 * Holds the sequence number of a reliable provisional response. parse reads one number with CSeq's
 * number reader and rejects any text after it. Equality and the hash depend on the number alone.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>RSeq</b> SIP header: <code>RSeq = "RSeq" HCOLON response-num</code>, the sequence number of a
 * reliable provisional response (RFC 3262 §7.1).
 */
public class RSeq extends SipHeader {
    long sequenceNumber;

    public RSeq(long sequenceNumber) {
        super("RSeq");
        this.sequenceNumber = sequenceNumber;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public static RSeq parse(ParseState state) throws SipException {
        state.skipHeader("RSeq");
        state.skipSpaces();
        if (state.isEOL()) {
            return null;
        }
        RSeq rseq = new RSeq(CSeq.parseNumber(state, "RSeq"));
        state.skipSpaces();
        // Text after the number, as in "5 6", is an error.
        if (state.isNotEOL()) {
            throw new SipException("Wrong RSeq: " + state.toDebugString());
        }
        rseq.lock();
        return rseq;
    }

    public String generateBody() {
        return Long.toString(sequenceNumber);
    }

    public boolean equals(Object obj) {
        return obj instanceof RSeq && ((RSeq) obj).sequenceNumber == sequenceNumber;
    }

    public int hashCode() {
        // The cast keeps only the low 32 bits, so different numbers may share a hash.
        return (int) sequenceNumber;
    }
}
