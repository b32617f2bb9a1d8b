package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * <b>Via</b> SIP header class. Synopsys (RFC 3261 §20.42, RFC 3581):
 * <code><pre>
 * Via          =  ( "Via" / "v" ) HCOLON via-parm *(COMMA via-parm)
 * via-parm     =  sent-protocol LWS sent-by *( SEMI via-params )
 * sent-protocol =  "SIP" SLASH "2.0" SLASH transport
 * sent-by      =  host [ COLON port ]
 * via-params   =  via-ttl / via-maddr / via-received / via-branch / response-port / via-extension
 * </pre></code>
 */
public class Via extends SipHeaderWithParam {
    /**
     * Upper case, as "UDP".
     */
    String transport;
    /**
     * As written; an IPv6 address keeps its brackets.
     */
    String host;
    /**
     * -1 when the sent-by has no port.
     */
    int port = -1;

    Via() {
        super("Via");
    }

    /**
     * @param port -1 for none
     */
    public Via(String transport, String host, int port) {
        super("Via");
        this.transport = transport.toUpperCase();
        this.host = host;
        this.port = port;
    }

    public String getTransport() {
        return transport;
    }

    public String getHost() {
        return host;
    }

    public boolean hasPort() {
        return port > 0;
    }

    /**
     * The sent-by port, or the default of the transport (5061 for TLS, else 5060).
     */
    public int getPort() {
        if (port > 0) {
            return port;
        }
        return "TLS".equals(transport) ? 5061 : 5060;
    }

    /**
     * True when the sent-by names no port.
     */
    public boolean isDefaultPort() {
        return !hasPort();
    }

    public String getBranch() {
        return getParameter("branch");
    }

    public void setBranch(String branch) throws SipException {
        setParameter("branch", branch);
    }

    public boolean hasRPort() {
        return hasParameter("rport");
    }

    public boolean hasRPortWithoutValue() {
        return hasRPort() && getParameter("rport") == null;
    }

    /**
     * -1 when there is no rport or it has no value.
     */
    public int getRPort() {
        String rport = getParameter("rport");
        if (rport == null) {
            return -1;
        }
        try {
            return Integer.parseInt(rport);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Asks for the source port in the response (RFC 3581): rport without a value.
     */
    public void setRPort() throws SipException {
        setParameter("rport", null);
    }

    public void setRPort(int port) throws SipException {
        setParameter("rport", Integer.toString(port));
    }

    public boolean hasMAddr() {
        return hasParameter("maddr");
    }

    public String getMAddr() {
        return getParameter("maddr");
    }

    public void setReceived(String received) throws SipException {
        setParameter("received", received);
    }

    public static Via parse(ParseState state) throws SipException {
        state.skipHeader("Via", "v");
        state.skipSpaces();
        if (state.isEOL()) {
            return null;
        }
        Via via = new Via();
        // sent-protocol: SIP / 2.0 / transport, with optional spaces around the slashes
        String[] protocol = new String[3];
        for (int i = 0; i < 3; i++) {
            state.skipSpaces();
            int end = state.indexFirstOf(i < 2 ? new char[]{'/', ' ', '\t'} : ParseState.TOKEN_DELIMITERS);
            if (end == -1) {
                throw new SipException("Wrong Via: " + state.toDebugString());
            }
            protocol[i] = state.substring(state.pos, end);
            state.pos = end;
            state.skipSpaces();
            if (i < 2 && !state.skipChar('/')) {
                throw new SipException("Wrong Via protocol: " + state.toDebugString());
            }
        }
        if (!"SIP".equalsIgnoreCase(protocol[0]) || !"2.0".equals(protocol[1]) || protocol[2].length() == 0) {
            throw new SipException("Wrong Via protocol: " + state.toDebugString());
        }
        via.transport = protocol[2].toUpperCase();
        // sent-by runs to the first ';', ',' or the end
        int end = state.indexFirstOf(DELIMITERS2);
        String sentBy = (end == -1 ? state.substring(state.pos) : state.substring(state.pos, end)).trim();
        state.pos = end == -1 ? state.length() : end;
        int colon = sentBy.lastIndexOf(':');
        if (colon > sentBy.lastIndexOf(']')) {
            via.host = sentBy.substring(0, colon).trim();
            try {
                via.port = Integer.parseInt(sentBy.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                throw new SipException("Wrong Via port: " + sentBy);
            }
        } else {
            via.host = sentBy;
        }
        if (via.host.length() == 0) {
            throw new SipException("Via without host: " + state.toDebugString());
        }
        via.parseParameters(state, false);
        via.lock();
        return via;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder("SIP/2.0/");
        buffer.append(transport).append(' ').append(host);
        if (port > 0) {
            buffer.append(':').append(port);
        }
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Via)) {
            return false;
        }
        Via other = (Via) obj;
        return transport.equals(other.transport) && host.equalsIgnoreCase(other.host) && port == other.port
                && areParametersEquals(other);
    }

    public int hashCode() {
        return (super.hashCode() * 29 + host.toLowerCase().hashCode()) * 29 + port;
    }
}
