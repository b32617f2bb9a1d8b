package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;
import java.util.TreeMap;

/**
 * A header whose value is followed by generic parameters: <code>*( SEMI name [ EQUAL value ] )</code>
 * (RFC 3261 §25.1). Names are kept lower-cased; a value keeps its quotes, so it is written back as
 * it was read.
 */
public abstract class SipHeaderWithParam extends SipHeader {
    /**
     * Parameters by lower-cased name; a parameter without a value maps to null. May be null.
     */
    Map<String, String> parameters;

    protected SipHeaderWithParam(String name) {
        super(name);
    }

    public String getParameter(String name) {
        return parameters != null ? parameters.get(name) : null;
    }

    public boolean hasParameter(String name) {
        return parameters != null && parameters.containsKey(name);
    }

    public void setParameter(String name, String value) throws SipException {
        change();
        setParameterWithoutCheck(name, value);
    }

    protected void setParameterWithoutCheck(String name, String value) {
        if (parameters == null) {
            parameters = new TreeMap<String, String>();
        }
        parameters.put(name, value);
    }

    public void removeParameter(String name) throws SipException {
        change();
        if (parameters != null) {
            parameters.remove(name);
        }
    }

    public Map<String, String> getParametersClone() {
        return parameters != null ? new TreeMap<String, String>(parameters) : null;
    }

    /**
     * Reads parameters from pos, which is on the first ';' or where the value ended. Stops at ','
     * or at the end and leaves pos there, so a list of values can go on. A value is a token, a host
     * or a quoted string; with spacesInValue it may also hold spaces.
     */
    void parseParameters(ParseState state, boolean spacesInValue) throws SipException {
        state.skipSpaces();
        while (state.skipChar(';')) {
            state.skipSpaces();
            int end = state.indexFirstOf(PARAMETER_DELIMITERS);
            if (end == -1) {
                end = state.length();
            }
            String name = state.substring(state.pos, end).trim().toLowerCase();
            if (name.length() == 0) {
                throw new SipException("Empty parameter name: " + state.toDebugString());
            }
            state.pos = end;
            state.skipSpaces();
            String value = null;
            if (state.skipChar('=')) {
                state.skipSpaces();
                if (state.isChar('"')) {
                    int start = state.pos;
                    state.readString();
                    value = state.substring(start, state.pos);
                } else {
                    end = state.indexFirstOf(spacesInValue ? DELIMITERS2 : DELIMITERS);
                    if (end == -1) {
                        end = state.length();
                    }
                    value = state.substring(state.pos, end).trim();
                    state.pos = end;
                }
            }
            setParameterWithoutCheck(name, value);
            state.skipSpaces();
        }
        if (state.isNotEOL() && !state.isChar(',')) {
            throw new SipException("Wrong parameters in " + getName() + ": " + state.toDebugString());
        }
    }

    void writeParameters(StringBuilder buffer) {
        if (parameters == null) {
            return;
        }
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            buffer.append(';').append(e.getKey());
            if (e.getValue() != null) {
                buffer.append('=').append(e.getValue());
            }
        }
    }

    boolean areParametersEquals(SipHeaderWithParam other) {
        return areParametersEquals(parameters, other.parameters);
    }

    /**
     * A null map and an empty one are equal.
     */
    static boolean areParametersEquals(Map map1, Map map2) {
        if (map1 == null || map1.isEmpty()) {
            return map2 == null || map2.isEmpty();
        }
        return map1.equals(map2);
    }

    /**
     * Reads comma-separated <code>name=value</code> or <code>name="quoted value"</code> pairs to
     * the end, as in Digest challenges and credentials (RFC 2617 §3.2). Names are lower-cased and
     * quotes are taken off; a comma inside quotes belongs to the value.
     */
    public static void parseAuthenticationParameters(Map<String, String> out, ParseState state)
            throws SipException {
        while (true) {
            state.skipSpaces();
            if (state.isEOL()) {
                return;
            }
            int eq = state.indexOf('=');
            if (eq == -1) {
                throw new SipException("Authentication parameter without '=': " + state.toDebugString());
            }
            String name = state.substring(state.pos, eq).trim().toLowerCase();
            state.pos = eq + 1;
            state.skipSpaces();
            String value;
            if (state.isChar('"')) {
                value = state.readString();
            } else {
                int end = state.indexOf(',');
                if (end == -1) {
                    end = state.length();
                }
                value = state.substring(state.pos, end).trim();
                state.pos = end;
            }
            out.put(name, value);
            state.skipSpaces();
            if (state.isNotEOL() && !state.skipChar(',')) {
                throw new SipException("Authentication parameters: ',' expected: " + state.toDebugString());
            }
        }
    }

    public int hashCode() {
        return parameters != null ? parameters.hashCode() : 0;
    }

    public Object clone() {
        SipHeaderWithParam clone = (SipHeaderWithParam) super.clone();
        clone.parameters = getParametersClone();
        return clone;
    }
}
