/*
 * Holds the sequence number and method of a CSeq header and parses them from a ParseState. Parsing
 * reads a number and then a token, rejects anything left on the line and locks the result;
 * parseNumber is shared with the other sequence-number headers of the package.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>CSeq</b> SIP header: <code>CSeq = "CSeq" HCOLON 1*DIGIT LWS Method</code> (RFC 3261 §20.16).
 */
public class CSeq extends SipHeader {
    long sequenceNumber;
    String method;

    CSeq() {
        super("CSeq");
    }

    public CSeq(long sequenceNumber, String method) {
        super("CSeq");
        this.sequenceNumber = sequenceNumber;
        this.method = method;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public String getMethod() {
        return method;
    }

    public static CSeq parse(ParseState state) throws SipException {
        state.skipHeader("CSeq");
        state.skipSpaces();
        if (state.isEOL()) {
            // An empty value yields null rather than an exception.
            return null;
        }
        CSeq cseq = new CSeq();
        cseq.sequenceNumber = parseNumber(state, "CSeq");
        state.skipSpaces();
        cseq.method = state.readToken();
        state.skipSpaces();
        // A missing method or trailing text fails, so "1 INVITE x" is rejected.
        if (cseq.method.length() == 0 || state.isNotEOL()) {
            throw new SipException("Wrong CSeq: " + state.toDebugString());
        }
        cseq.lock();
        return cseq;
    }

    /**
     * Reads a number of 0 to 2**32-1 at pos, as the sequence numbers of CSeq, RSeq and RAck.
     */
    static long parseNumber(ParseState state, String header) throws SipException {
        String digits = state.readToken();
        try {
            long n = Long.parseLong(digits);
            // Range check: "4294967296" parses as a long but is above the limit, and "-1" is below
            // zero; both fail, as does a non-numeric token through NumberFormatException.
            if (n >= 0 && n <= 0xFFFFFFFFL) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new SipException("Wrong " + header + " number: " + state.toDebugString());
    }

    public String generateBody() {
        return sequenceNumber + " " + method;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CSeq)) {
            return false;
        }
        CSeq other = (CSeq) obj;
        return sequenceNumber == other.sequenceNumber && method.equals(other.method);
    }

    public int hashCode() {
        // The cast keeps the low 32 bits, so numbers above 2147483647 give negative values; equal
        // headers still get equal hashes.
        return (int) sequenceNumber * 29 + (method != null ? method.hashCode() : 0);
    }
}
