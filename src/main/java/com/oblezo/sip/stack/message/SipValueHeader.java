package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * A header whose value is one text item (a token, a media type, a number, a <code>&lt;URI&gt;</code>)
 * followed by generic parameters. List headers hold one item per header object; the items of one
 * line are split at commas outside quotes and angle brackets.
 */
public abstract class SipValueHeader extends SipHeaderWithParam {
    String value;

    protected SipValueHeader(String name) {
        super(name);
    }

    protected SipValueHeader(String name, String value) {
        super(name);
        this.value = value;
    }

    /**
     * True when one of the headers has this value, as an option tag in Require or Supported.
     */
    public static boolean hasOption(SipValueHeader[] headers, String option) {
        for (int i = 0; i < headers.length; i++) {
            if (option.equals(headers[i].value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one value with its parameters into the stub and locks it. Returns null on an empty
     * value. A list header's value ends at a comma, so pos is left on it for the next value.
     */
    static SipValueHeader parse(SipValueHeader stub, ParseState state, boolean list) throws SipException {
        state.skipHeader(stub.getName());
        state.skipSpaces();
        int start = state.pos;
        boolean quoted = false;
        boolean bracketed = false;
        for (; state.isNotEOL(); state.pos++) {
            char ch = state.curChar();
            if (ch == '"') {
                quoted = !quoted;
            } else if (!quoted && (ch == '<' || ch == '>')) {
                bracketed = ch == '<';
            } else if (!quoted && !bracketed && (ch == ';' || (list && ch == ','))) {
                break;
            }
        }
        if (quoted || bracketed) {
            throw new SipException(stub.getName() + ": unclosed quote or '<': " + state.toDebugString());
        }
        stub.value = state.substring(start, state.pos).trim();
        if (stub.value.length() == 0) {
            return null;
        }
        stub.parseParameters(state, false);
        stub.lock();
        return stub;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder(value);
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        SipValueHeader other = (SipValueHeader) obj;
        return (value == null ? other.value == null : value.equals(other.value)) && areParametersEquals(other);
    }

    public int hashCode() {
        return super.hashCode() * 29 + (value != null ? value.hashCode() : 0);
    }
}
