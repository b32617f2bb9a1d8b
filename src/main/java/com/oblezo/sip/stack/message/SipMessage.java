package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SIP request or response (RFC 3261 §7): start line, headers and body.
 * <p>
 * Headers are kept by normalized name (SipHeader.getNormalizedName), in the order they came. An
 * entry is one SipHeader or an ArrayList of them. Parsed headers stay raw SipHeader objects until a
 * typed getter asks for them; SipHeader.convert then parses them once and the typed headers replace
 * the raw ones. Names without a header class (Call-ID, Subject, unknown extensions) stay raw text.
 * <p>
 * A locked message refuses changes; clone() gives an unlocked copy. The encoded bytes are cached
 * until the next change.
 */
public abstract class SipMessage implements Cloneable {
    static final String SIP_VERSION = "SIP/2.0";

    LinkedHashMap<String, Object> headers = new LinkedHashMap<String, Object>();
    byte[] body;
    boolean readOnly;
    /**
     * The encoded message, dropped by every change.
     */
    byte[] messageBytes;
    /**
     * Read from a stream transport: the body is then exactly Content-Length bytes (RFC 3261
     * §18.3), while a datagram without Content-Length has its body up to the end of the packet.
     */
    boolean fromStream;

    public abstract boolean isRequest();

    public boolean isResponse() {
        return !isRequest();
    }

    abstract String getStartLine();

    // /////////////////////////////////////////
    // Parsing
    // /////////////////////////////////////////

    /**
     * Reads the start line and the headers up to the empty line. Empty lines before the start line
     * (CRLF keep-alives) are skipped.
     *
     * @param fromStream true for TCP/TLS streams, false for a datagram
     * @return the message, or null when the input ends before a start line
     */
    public static SipMessage parseHeaders(InputStream in, boolean fromStream) throws SipException, IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                return null;
            }
        } while (line.length() == 0);
        SipMessage msg = parseStartLine(line);
        msg.fromStream = fromStream;
        String name = null;
        StringBuilder value = null;
        while (true) {
            line = readLine(in);
            if (line == null && fromStream) {
                throw new SipException("Message ends inside the headers");
            }
            if (line != null && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                // folded line: continues the value before it
                if (value == null) {
                    throw new SipException("Folded line before the first header: " + line);
                }
                value.append(' ').append(line.trim());
                continue;
            }
            if (name != null) {
                msg.addParsedHeader(name, value.toString().trim());
            }
            if (line == null || line.length() == 0) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon <= 0 || line.substring(0, colon).trim().length() == 0) {
                throw new SipException("Bad header line: " + line);
            }
            name = line.substring(0, colon).trim();
            value = new StringBuilder(line.substring(colon + 1));
        }
        return msg;
    }

    static SipMessage parseStartLine(String line) throws SipException {
        String[] parts = line.split(" ", 3);
        if (parts.length < 3) {
            throw new SipException("Bad start line: " + line);
        }
        if (parts[0].equals(SIP_VERSION)) {
            int code;
            try {
                code = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                code = -1;
            }
            if (parts[1].length() != 3 || code < 100 || code > 699) {
                throw new SipException("Bad status code: " + line);
            }
            return new SipResponse(code, parts[2]);
        }
        if (!parts[2].equals(SIP_VERSION) || parts[0].length() == 0) {
            throw new SipException("Bad request line: " + line);
        }
        SipRequest request = new SipRequest();
        request.method = parts[0];
        try {
            request.requestURL = new SipURL(parts[1]);
        } catch (RuntimeException e) {
            throw new SipException("Bad Request-URI: " + line, e);
        }
        return request;
    }

    /**
     * A line without its CR LF, as UTF-8; null at the end of the input.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                if (line.size() == 0) {
                    return null;
                }
                break;
            }
            line.write(b);
        }
        String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    void addParsedHeader(String name, String value) {
        SipHeader header = new SipHeader(name, value);
        String key = header.getNormalizedName();
        Object entry = headers.get(key);
        if (entry == null) {
            headers.put(key, header);
        } else {
            listOf(key).add(header);
        }
    }

    /**
     * Reads the body: Content-Length bytes, or for a datagram without Content-Length the rest of
     * the input.
     */
    public void parseBody(InputStream in) throws SipException, IOException {
        SipHeader lengthHeader = getRawHeader(SipHeader.CONTENT_LENGTH);
        byte[] data;
        if (lengthHeader != null) {
            int length;
            try {
                length = Integer.parseInt(lengthHeader.getBody().trim());
            } catch (NumberFormatException e) {
                length = -1;
            }
            if (length < 0) {
                throw new SipException("Bad Content-Length: " + lengthHeader.getBody());
            }
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read = 0;
            while (read < length) {
                int n = in.read(chunk, 0, Math.min(chunk.length, length - read));
                if (n == -1) {
                    throw new SipException("Body shorter than Content-Length " + length + ": " + read);
                }
                received.write(chunk, 0, n);
                read += n;
            }
            data = received.toByteArray();
        } else if (!fromStream) {
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                rest.write(buf, 0, n);
            }
            data = rest.toByteArray();
        } else {
            data = new byte[0];
        }
        body = data.length > 0 ? data : null;
        messageBytes = null;
    }

    /**
     * Checks what every message must have (RFC 3261 §8.1.1): Via, From, To, Call-ID and CSeq, each
     * of them well formed, and in a request a CSeq with the request's method.
     */
    public void messageCheck() throws SipException {
        if (getVia(true) == null) {
            throw new SipException("No Via");
        }
        if (getFrom() == null) {
            throw new SipException("No From");
        }
        if (getTo() == null) {
            throw new SipException("No To");
        }
        String callId = getCallId();
        if (callId == null || callId.length() == 0) {
            throw new SipException("No Call-ID");
        }
        CSeq cseq = getCSeq();
        if (cseq == null) {
            throw new SipException("No CSeq");
        }
        if (isRequest() && !cseq.getMethod().equals(((SipRequest) this).getMethod())) {
            throw new SipException("CSeq method " + cseq.getMethod() + " differs from " + ((SipRequest) this).getMethod());
        }
    }

    // /////////////////////////////////////////
    // Encoding
    // /////////////////////////////////////////

    public byte[] getMessageAsBytes() throws SipException {
        regenerateIfNeed();
        return messageBytes;
    }

    /**
     * Builds the bytes again if the message changed since they were built.
     */
    public void regenerateIfNeed() throws SipException {
        if (messageBytes == null) {
            byte[] head = headersText().getBytes(StandardCharsets.UTF_8);
            byte[] all = new byte[head.length + (body != null ? body.length : 0)];
            System.arraycopy(head, 0, all, 0, head.length);
            if (body != null) {
                System.arraycopy(body, 0, all, head.length, body.length);
            }
            messageBytes = all;
        }
    }

    /**
     * Start line and headers up to the empty line. Headers that may be joined
     * (SipHeader.isConcatHeader) go on one line; Content-Length is written from the body.
     */
    String headersText() {
        StringBuilder sb = new StringBuilder(512);
        sb.append(getStartLine()).append("\r\n");
        for (Map.Entry<String, Object> e : headers.entrySet()) {
            if (e.getKey().equals(SipHeader.CONTENT_LENGTH)) {
                continue;
            }
            List<SipHeader> list = entryList(e.getValue());
            if (list.size() > 1 && SipHeader.isConcatHeader(list.get(0))) {
                sb.append(list.get(0).getName()).append(": ");
                for (int i = 0; i < list.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(list.get(i).getBody());
                }
                sb.append("\r\n");
            } else {
                for (SipHeader h : list) {
                    sb.append(h.getName()).append(": ").append(h.getBody()).append("\r\n");
                }
            }
        }
        sb.append(SipHeader.CONTENT_LENGTH).append(": ").append(body != null ? body.length : 0).append("\r\n\r\n");
        return sb.toString();
    }

    public String toString() {
        String text = headersText();
        return body != null ? text + new String(body, StandardCharsets.UTF_8) : text;
    }

    /**
     * One line for logs: the start line and the CSeq; with callId also the Call-ID.
     */
    public String toShortString(boolean callId) {
        StringBuilder sb = new StringBuilder(getStartLine());
        SipHeader cseq = getRawHeader(SipHeader.CSEQ);
        if (cseq != null) {
            sb.append(" / ").append(cseq.getBody());
        }
        if (callId) {
            sb.append(" / ").append(getCallId());
        }
        return sb.toString();
    }

    // /////////////////////////////////////////
    // Locking and copying
    // /////////////////////////////////////////

    public void lock() {
        readOnly = true;
    }

    /**
     * @return whether the message was locked
     */
    public boolean unlock() {
        boolean was = readOnly;
        readOnly = false;
        return was;
    }

    void change() throws SipException {
        if (readOnly) {
            throw new SipException("The message is read only, make a clone and change it");
        }
        messageBytes = null;
    }

    /**
     * An unlocked copy whose header lists can be changed without touching this message.
     */
    public Object clone() {
        try {
            SipMessage clone = (SipMessage) super.clone();
            clone.headers = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : headers.entrySet()) {
                Object v = e.getValue();
                clone.headers.put(e.getKey(), v instanceof ArrayList ? new ArrayList<Object>((ArrayList<?>) v) : v);
            }
            clone.readOnly = false;
            clone.messageBytes = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    // /////////////////////////////////////////
    // Generic header access
    // /////////////////////////////////////////

    /**
     * Normalized name to a SipHeader or an ArrayList of them.
     */
    public Map<String, Object> getHeadersMap() {
        return headers;
    }

    @SuppressWarnings("unchecked")
    static List<SipHeader> entryList(Object entry) {
        if (entry == null) {
            return Collections.emptyList();
        }
        return entry instanceof ArrayList ? (List<SipHeader>) entry : Collections.singletonList((SipHeader) entry);
    }

    /**
     * The entry of a name as a list that can be changed, stored back in the map.
     */
    @SuppressWarnings("unchecked")
    ArrayList<SipHeader> listOf(String key) {
        Object entry = headers.get(key);
        if (entry instanceof ArrayList) {
            return (ArrayList<SipHeader>) entry;
        }
        ArrayList<SipHeader> list = new ArrayList<SipHeader>();
        if (entry != null) {
            list.add((SipHeader) entry);
        }
        headers.put(key, list);
        return list;
    }

    /**
     * The entry of a name with its raw headers turned into typed ones.
     */
    Object typedEntry(String key) throws SipException {
        Object entry = headers.get(key);
        Object typed;
        try {
            typed = SipHeader.convert(key, entry);
        } catch (RuntimeException e) {
            // as a port that is not a number in a URI
            throw new SipException("Bad " + key + " header", e);
        }
        if (typed != entry) {
            headers.put(key, typed);
        }
        return typed;
    }

    SipHeader getRawHeader(String key) {
        List<SipHeader> list = entryList(headers.get(key));
        return list.isEmpty() ? null : list.get(0);
    }

    SipHeader getHeader(String key, boolean first) throws SipException {
        SipHeader[] all = getHeaders(key);
        return all.length == 0 ? null : all[first ? 0 : all.length - 1];
    }

    /**
     * The headers of a name, typed where the name has a header class (the array is then of that
     * class), never null. A value that can't be parsed throws.
     */
    public SipHeader[] getHeaders(String name) throws SipException {
        String key = SipHeader.getNormalizedName(name);
        SipHeader[] empty = SipHeader.getEmptyArray(key);
        if (empty == null) {
            empty = new SipHeader[0];
        }
        List<SipHeader> list = entryList(typedEntry(key));
        ArrayList<SipHeader> result = new ArrayList<SipHeader>(list.size());
        for (SipHeader h : list) {
            // an empty value (as "Supported:") has no typed form and is left out
            if (empty.getClass().getComponentType().isInstance(h)) {
                result.add(h);
            }
        }
        return result.toArray(empty);
    }

    /**
     * Replaces all headers of the name of the given ones. An empty array changes nothing; use
     * removeHeaders for that.
     */
    public void setHeaders(SipHeader[] newHeaders) throws SipException {
        if (newHeaders.length > 0) {
            setHeaders(newHeaders[0].getNormalizedName(), newHeaders);
        }
    }

    void setHeaders(String key, SipHeader[] newHeaders) throws SipException {
        change();
        if (newHeaders == null || newHeaders.length == 0) {
            headers.remove(key);
        } else if (newHeaders.length == 1) {
            headers.put(key, newHeaders[0]);
        } else {
            headers.put(key, new ArrayList<SipHeader>(Arrays.asList(newHeaders)));
        }
    }

    void setHeader(SipHeader header) throws SipException {
        setHeaders(header.getNormalizedName(), new SipHeader[]{header});
    }

    /**
     * @param top true puts the header before the others of its name, false after them
     */
    public void addHeader(SipHeader header, boolean top) throws SipException {
        change();
        String key = header.getNormalizedName();
        if (!headers.containsKey(key)) {
            headers.put(key, header);
            return;
        }
        ArrayList<SipHeader> list = listOf(key);
        list.add(top ? 0 : list.size(), header);
    }

    public void removeHeaders(String name) throws SipException {
        change();
        headers.remove(SipHeader.getNormalizedName(name));
    }

    // /////////////////////////////////////////
    // Typed headers
    // /////////////////////////////////////////

    public boolean hasVia() {
        return headers.containsKey(SipHeader.VIA);
    }

    /**
     * @param top true for the top (first) Via, false for the last
     */
    public Via getVia(boolean top) throws SipException {
        return (Via) getHeader(SipHeader.VIA, top);
    }

    public Via[] getVias() throws SipException {
        return (Via[]) getHeaders(SipHeader.VIA);
    }

    public void setVias(Via[] vias) throws SipException {
        setHeaders(SipHeader.VIA, vias);
    }

    public void removeVias() throws SipException {
        removeHeaders(SipHeader.VIA);
    }

    public boolean hasContact() {
        return headers.containsKey(SipHeader.CONTACT);
    }

    /**
     * @return the first or last Contact, null when there is none
     */
    public Contact getContact(boolean first) throws SipException {
        return (Contact) getHeader(SipHeader.CONTACT, first);
    }

    public Contact[] getContacts() throws SipException {
        return (Contact[]) getHeaders(SipHeader.CONTACT);
    }

    public void setContact(Contact contact) throws SipException {
        setHeader(contact);
    }

    public void setContacts(Contact[] contacts) throws SipException {
        setHeaders(SipHeader.CONTACT, contacts);
    }

    public CSeq getCSeq() throws SipException {
        return (CSeq) getHeader(SipHeader.CSEQ, true);
    }

    public void setCSeq(CSeq cseq) throws SipException {
        setHeader(cseq);
    }

    public From getFrom() throws SipException {
        return (From) getHeader(SipHeader.FROM, true);
    }

    public void setFrom(From from) throws SipException {
        setHeader(from);
    }

    public To getTo() throws SipException {
        return (To) getHeader(SipHeader.TO, true);
    }

    public void setTo(To to) throws SipException {
        setHeader(to);
    }

    /**
     * @return the Call-ID text, null when there is none
     */
    public String getCallId() {
        SipHeader callId = getRawHeader(SipHeader.CALL_ID);
        return callId != null ? callId.getBody() : null;
    }

    public void setCallId(String callId) throws SipException {
        setHeader(new SipHeader(SipHeader.CALL_ID, callId));
    }

    /**
     * @return the Expires header, null when there is none
     */
    public Expires getExpires() throws SipException {
        return (Expires) getHeader(SipHeader.EXPIRES, true);
    }

    public Supported[] getSupported() throws SipException {
        return (Supported[]) getHeaders(SipHeader.SUPPORTED);
    }

    public void setSupported(Supported[] supported) throws SipException {
        setHeaders(SipHeader.SUPPORTED, supported);
    }

    public Require[] getRequires() throws SipException {
        return (Require[]) getHeaders(SipHeader.REQUIRE);
    }

    public void setRequires(Require[] requires) throws SipException {
        setHeaders(SipHeader.REQUIRE, requires);
    }

    public RecordRoute[] getRecordRoutes() throws SipException {
        return (RecordRoute[]) getHeaders(SipHeader.RECORD_ROUTE);
    }

    public void setRecordRoutes(RecordRoute[] recordRoutes) throws SipException {
        setHeaders(SipHeader.RECORD_ROUTE, recordRoutes);
    }

    // /////////////////////////////////////////
    // Body
    // /////////////////////////////////////////

    public boolean hasBody() {
        return body != null && body.length > 0;
    }

    public byte[] getBodyAsBytes() {
        return body;
    }

    public void setBody(byte[] body) throws SipException {
        change();
        this.body = body;
    }

    public boolean hasContentType() {
        return headers.containsKey(SipHeader.CONTENT_TYPE);
    }

    public ContentType getContentType() throws SipException {
        return (ContentType) getHeader(SipHeader.CONTENT_TYPE, true);
    }

    public void setContentType(ContentType contentType) throws SipException {
        setHeader(contentType);
    }
}
