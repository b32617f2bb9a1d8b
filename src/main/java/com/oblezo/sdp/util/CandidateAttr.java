package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;

import java.util.ArrayList;
import java.util.StringTokenizer;

/*
 3.3.1.  "candidate" Attribute

   The candidate attribute is a media-level attribute only.  It contains
   a transport address for a candidate that can be used for connectivity
   checks.

   The syntax of the "candidate" attribute extends the grammar of
   attribute value syntax (i.e., the part of the attribute grammar
   that appears to the right of "a=".


   candidate-attribute    a=candidate
   candidate-attribute   = "candidate" ":" foundation SP component-id SP
                            transport SP
                            priority SP
                            connection-address SP     ;from RFC 4566
                            port         ;port from RFC 4566
                            SP cand-type
                            [SP rel-addr]
                            [SP rel-port]
                            *(SP extension-att-name SP
                                 extension-att-value)
   foundation            = 1*32ice-char
   component-id          = 1*5DIGIT
   transport             = "UDP" / transport-extension
   transport-extension   = token              ; from RFC 3261
   priority              = 1*10DIGIT
   cand-type             = "typ" SP candidate-types
   candidate-types       = "host" / "srflx" / "prflx" / "relay" / token
   rel-addr              = "raddr" SP connection-address
   rel-port              = "rport" SP port
   extension-att-name    = byte-string    ;from RFC 3261
   extension-att-value   = byte-string
   ice-char              = ALPHA / DIGIT / "+" / "/"
   */
public class CandidateAttr extends Attribute {
    /**
     * Only the fields up to cand-type are kept. When parsing, rel-addr, rel-port and extension
     * pairs are dropped, so getValue does not reproduce them.
     */
    String foundation;
    int componentId;
    String transport;
    int priority;
    String address;
    int port;
    String candidateType;

    /**
     * Address, port and candidate type are stored without checks and may be null or out of range.
     */
    public CandidateAttr(String foundation, int componentId, String transport, int priority, String address, int port, String candidateType) throws SDPException {
        super("candidate");

        if (foundation == null || foundation.length() > 32) {
            throw new SDPException("CandidateAttr: wrong foundation");
        }

        // Both constructors accept component ids 1..256.
        if (componentId < 1 || componentId > 256) {
            throw new SDPException("CandidateAttr: wrong componentId (should be 1..256, not " + componentId);
        }

        if (transport == null) {
            throw new SDPException("CandidateAttr: transport is null");
        }

        if (priority < 1 || priority > Integer.MAX_VALUE) {
            throw new SDPException("CandidateAttr: wrong priority (should be 1..2**31-1, not " + priority);
        }

        this.foundation = foundation;
        this.componentId = componentId;
        this.transport = transport;
        this.priority = priority;
        this.address = address;
        this.port = port;
        this.candidateType = candidateType;
    }

    public CandidateAttr(String av) throws SDPException {
        super("candidate");
        if (av == null) {

            throw new SDPException("CandidateAttr: value is null");
        }
        // Expects only the part after "candidate:", which is what getCandidateAttr passes. Tokens
        // are split on whitespace.
        av = av.trim();

        StringTokenizer st = new StringTokenizer(av);
        // Eight tokens are required: foundation, component id, transport, priority, address, port,
        // the literal "typ" and the type. Anything after them is ignored.
        if (st.countTokens() < 8) {
            throw new SDPException("CandidateAttr: value must have at least 8 tokens");
        }

        foundation = st.nextToken();
        // Tokens are never empty, so only the upper bound of 32 characters is checked.
        if (foundation.length() > 32) {
            throw new SDPException("CandidateAttr: foundation is too long: " + foundation);
        }

        String t = st.nextToken();
        try {
            componentId = Integer.parseInt(t);
        } catch (NumberFormatException e) {
            throw new SDPException("CandidateAttr: componentId must be number: " + t);
        }

        if (componentId < 1 || componentId > 256) {
            throw new SDPException("CandidateAttr: component-id must be in range 1..256, not " + componentId);
        }

        transport = st.nextToken();

        t = st.nextToken();
        // Integer.parseInt rejects anything above 2147483647. Such a priority is therefore
        // reported as not a number.
        try {
            priority = Integer.parseInt(t);
        } catch (NumberFormatException e) {
            throw new SDPException("CandidateAttr: priority must be number: " + t);
        }

        if (priority < 1 || priority > Integer.MAX_VALUE) {
            throw new SDPException("CandidateAttr: priority must be 1..2**31-1, not " + priority);
        }

        address = st.nextToken();

        t = st.nextToken();
        try {
            port = Integer.parseInt(t);
        } catch (NumberFormatException e) {
            throw new SDPException("CandidateAttr: port must be number, not: " + t);
        }

        t = st.nextToken();
        // The keyword match is case-sensitive.
        if (!"typ".equals(t)) {
            throw new SDPException("CandidateAttr: instead 'typ' - '" + t + "'");
        }

        candidateType = st.nextToken();
    }

    public String getFoundation() {
        return foundation;
    }

    public int getComponentId() {
        return componentId;
    }

    public String getTransport() {
        return transport;
    }

    public int getPriority() {
        return priority;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getCandidateType() {
        return candidateType;
    }

    @Override
    public String getValue() {
        // Fields are joined by single spaces with "typ" put back before the type, in the same
        // order the parser reads them.
        StringBuilder sb = new StringBuilder();
        sb.append(foundation).append(" ");
        sb.append(componentId).append(" ");
        sb.append(transport).append(" ");
        sb.append(priority).append(" ");
        sb.append(address).append(" ");
        sb.append(port).append(" typ ");
        sb.append(candidateType);

        return sb.toString();
    }

    @Override
    public String toString() {
        return getName() + ":" + getValue();
    }

    /**
     * Scans the media-level attributes of every section, matching the name case-insensitively.
     * Returns null, not an empty list, when none are found. One malformed candidate aborts the
     * scan with SDPException.
     */
    public static ArrayList<CandidateAttr> getCandidateAttr(SDP sdp) throws SDPException {
        int mNum = sdp.getMediaDescriptionNumber();

        ArrayList<CandidateAttr> list = null;

        for (int i = 0; i < mNum; i++) {
            MediaDescription md = sdp.getMediaDescription(i);

            for (int j = 0, tt = md.getAttributesNumber(); j < tt; j++) {
                Attribute a = md.getAttribute(j);

                if (a.getName().equalsIgnoreCase("candidate")) {
                    String value = a.getValue();
                    CandidateAttr c = new CandidateAttr(value);

                    if (list == null) {
                        list = new ArrayList<CandidateAttr>();
                    }
                    list.add(c);
                }
            }
        }
        return list;
    }

}
