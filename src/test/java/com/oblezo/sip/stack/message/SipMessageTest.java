/*
 * Tests the SIP message model without a network. The parse helper runs SipMessage.parseHeaders,
 * parseBody, lock and messageCheck in that order on an in-memory stream, giving each test a
 * locked, checked message. Tests decode sample messages, build messages and read their encoded
 * bytes back, and probe URI, name-address, Via, Contact, Route and quoted-text parsing. They also
 * walk a table of named headers, expect SipException from malformed input, and check body framing,
 * locking and cloning. Several tests derive variants from the shared constants with
 * String.replace, so editing a constant's text can silently break those replacements.
 */
package com.oblezo.sip.stack.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SipMessageTest {
    /**
     * Other tests match exact pieces of this text: the Max-Forwards line, "CSeq: 1 REGISTER", the
     * Call-ID line, the To line ending ">\r\n" (the only line that does) and the final
     * "Content-Length: 0\r\n\r\n". Changing any of these breaks the derived cases.
     */
    static final String REGISTER = "REGISTER sip:example.com SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bK776;rport\r\n"
            + "Max-Forwards: 70\r\n"
            + "From: \"Alice\" <sip:alice@example.com>;tag=a73kszlfl\r\n"
            + "To: <sip:alice@example.com>\r\n"
            + "Call-ID: 1j9FpLxk3uxtm8tn@10.0.0.5\r\n"
            + "CSeq: 1 REGISTER\r\n"
            + "Contact: <sip:alice@10.0.0.5:5062;transport=udp>;expires=3600;q=0.7\r\n"
            + "Expires: 3600\r\n"
            + "Content-Length: 0\r\n\r\n";

    /**
     * The text is all ASCII, so SDP.length() in characters equals its UTF-8 byte count, and
     * INVITE's Content-Length built from it is exact.
     */
    static final String SDP = "v=0\r\no=bob 2890844527 2890844527 IN IP4 10.0.0.7\r\ns=-\r\n"
            + "c=IN IP4 10.0.0.7\r\nt=0 0\r\nm=audio 49172 RTP/AVP 0\r\n";

    /**
     * The top Via is TCP with no port and the second is UDP on 5070, so getVia(true) and
     * getVia(false) can be told apart.
     */
    static final String INVITE = "INVITE sip:bob@example.com SIP/2.0\r\n"
            + "Via: SIP/2.0/TCP 10.0.0.7;branch=z9hG4bK74bf9\r\n"
            + "Via: SIP/2.0/UDP proxy.example.com:5070;branch=z9hG4bKa1\r\n"
            + "Max-Forwards: 69\r\n"
            + "From: Bob <sip:bob@example.org>;tag=9fxced76sl\r\n"
            + "To: sip:bob@example.com\r\n"
            + "Call-ID: 3848276298220188511@example.org\r\n"
            + "CSeq: 2 INVITE\r\n"
            + "Supported: 100rel, timer\r\n"
            + "Content-Type: application/sdp\r\n"
            + "Content-Length: " + SDP.length() + "\r\n\r\n" + SDP;

    /**
     * The two Record-Route entries share one line; routeSetAndStrictRouting uses their order, p1
     * then p2.
     */
    static final String OK = "SIP/2.0 200 OK\r\n"
            + "Via: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bK776;rport=5062;received=192.0.2.4\r\n"
            + "From: \"Alice\" <sip:alice@example.com>;tag=a73kszlfl\r\n"
            + "To: <sip:alice@example.com>;tag=37GkEhwl6\r\n"
            + "Call-ID: 1j9FpLxk3uxtm8tn@10.0.0.5\r\n"
            + "CSeq: 1 REGISTER\r\n"
            + "Record-Route: <sip:p1.example.com;lr>, <sip:p2.example.com;lr>\r\n"
            + "Content-Length: 0\r\n\r\n";

    static final String UNAUTHORIZED = "SIP/2.0 401 Unauthorized\r\n"
            + "Via: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bK776\r\n"
            + "From: <sip:alice@example.com>;tag=a73kszlfl\r\n"
            + "To: <sip:alice@example.com>;tag=1410948204\r\n"
            + "Call-ID: 1j9FpLxk3uxtm8tn@10.0.0.5\r\n"
            + "CSeq: 1 REGISTER\r\n"
            + "WWW-Authenticate: Digest realm=\"example.com\", qop=\"auth,auth-int\", "
            + "nonce=\"ea9c8e88df84f1cec4341ae6cbe5a359\", opaque=\"\", algorithm=MD5\r\n"
            + "Content-Length: 0\r\n\r\n";

    /**
     * Each step can throw SipException, which malformedMessagesAreRejected relies on. stream picks
     * framing: with false, a body without Content-Length runs to the end of the input. lock makes
     * the message and its headers read-only before messageCheck runs.
     */
    static SipMessage parse(String text, boolean stream) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        SipMessage msg = SipMessage.parseHeaders(in, stream);
        msg.parseBody(in);
        msg.lock();
        msg.messageCheck();
        return msg;
    }

    static SipMessage parse(String text) throws Exception {
        return parse(text, false);
    }

    @Test
    public void decodesRegisterInviteOkAndChallenge() throws Exception {
        SipRequest register = (SipRequest) parse(REGISTER);
        assertEquals("REGISTER", register.getMethod());
        assertEquals("example.com", register.getRequestURL().getHost());
        assertEquals("a73kszlfl", register.getFrom().getTag());
        // getExpires reads the Expires header value, 3600, while getContact(true) gives the
        // Contact whose q parameter comes back as the string "0.7".
        assertEquals(3600, register.getExpires().getExpires());
        assertEquals("0.7", register.getContact(true).getParameter("q"));
        assertFalse(register.hasBody());

        SipRequest invite = (SipRequest) parse(INVITE);
        // getVia(true) is the topmost Via (TCP) and getVia(false) the bottom one (port 5070).
        assertEquals(2, invite.getVias().length);
        assertEquals("TCP", invite.getVia(true).getTransport());
        assertEquals(5070, invite.getVia(false).getPort());
        assertEquals(2, invite.getCSeq().getSequenceNumber());
        assertEquals("application/sdp", invite.getContentType().value);
        assertEquals(SDP, new String(invite.getBodyAsBytes(), StandardCharsets.UTF_8));
        // "100rel, timer" on one line counts as two Supported entries.
        assertEquals(2, invite.getSupported().length);

        SipResponse ok = (SipResponse) parse(OK);
        assertTrue(ok.isStatusCode2xx());
        assertEquals("37GkEhwl6", ok.getTo().getTag());
        assertEquals(5062, ok.getVia(true).getRPort());
        assertEquals(2, ok.getRecordRoutes().length);

        SipResponse challenge = (SipResponse) parse(UNAUTHORIZED);
        assertEquals(401, challenge.getStatusCode());
        assertEquals("example.com", challenge.getWWWAuthenticates()[0].getChallenge().getRealm());
        // A missing header type gives an empty array, not null.
        assertEquals(0, challenge.getProxyAuthenticates().length);
    }

    @Test
    public void buildsEncodesAndReadsBackRequestAndResponse() throws Exception {
        SipRequest request = new SipRequest();
        request.setMethod("MESSAGE");
        request.setRequestURL(new SipURL("sip:bob@example.com"));
        // The transport is given in lower case, yet the encoded text below shows "SIP/2.0/UDP", so
        // encoding writes it in upper case; setRPort with no value writes a bare ";rport".
        Via via = new Via("udp", "10.0.0.5", 5062);
        via.setBranch("z9hG4bK1");
        via.setRPort();
        request.setVias(new Via[]{via});
        request.setFrom(new From("Alice", new SipURL("sip:alice@example.com"), "t1"));
        request.setTo(new To(new NameAddress(new SipURL("sip:bob@example.com"))));
        request.setCallId("c1@10.0.0.5");
        request.setCSeq(new CSeq(7, "MESSAGE"));
        request.setContentType(ContentType.parse(new ParseState("text/plain;charset=UTF-8")));
        request.setBody("hello".getBytes(StandardCharsets.UTF_8));

        // The test never sets Content-Length; the encoded "Content-Length: 5" comes from the
        // 5-byte body.
        String text = new String(request.getMessageAsBytes(), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("MESSAGE sip:bob@example.com SIP/2.0\r\nVia: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bK1;rport\r\n"));
        assertTrue(text, text.endsWith("Content-Length: 5\r\n\r\nhello"));

        // Reading back with stream framing relies on the Content-Length that encoding added.
        SipRequest back = (SipRequest) parse(text, true);
        assertEquals("z9hG4bK1", back.getVia(true).getBranch());
        assertTrue(back.getVia(true).hasRPortWithoutValue());
        assertEquals("t1", back.getFrom().getTag());
        assertEquals("Alice", back.getFrom().getNameAddress().getDisplayName());
        assertEquals("UTF-8", back.getContentType().getParameter("charset"));
        assertEquals(7, back.getCSeq().getSequenceNumber());
        // Parsing and then encoding must reproduce the exact bytes of this message.
        assertEquals(text, new String(back.getMessageAsBytes(), StandardCharsets.UTF_8));

        SipResponse response = new SipResponse(202, "Accepted");
        response.setVias(back.getVias());
        response.setFrom(back.getFrom());
        // back is locked by parse, so its To is cloned before the tag is set rather than changed
        // in place.
        To to = (To) back.getTo().clone();
        to.setTag("t2");
        response.setTo(to);
        response.setCallId(back.getCallId());
        response.setCSeq(back.getCSeq());
        SipResponse readBack = (SipResponse) parse(new String(response.getMessageAsBytes(), StandardCharsets.UTF_8));
        assertEquals(202, readBack.getStatusCode());
        assertEquals("t2", readBack.getTo().getTag());
        assertEquals("MESSAGE", readBack.getCSeq().getMethod());
    }

    @Test
    public void headerUriAndNameAddressModel() throws Exception {
        SipURL url = new SipURL("sips:+4930123@[2001:db8::1]:5071;transport=tcp;maddr=10.0.0.1?subject=hi");
        assertEquals("sips", url.getProtocol());
        assertEquals("+4930123", url.getUserName());
        assertEquals("[2001:db8::1]", url.getHost());
        assertEquals(5071, url.getPort());
        assertEquals("tcp", url.getTransport());
        // Parameters come out as maddr then transport, not in input order, and the header part
        // stays after '?'.
        assertEquals("sips:+4930123@[2001:db8::1]:5071;maddr=10.0.0.1;transport=tcp?subject=hi", url.generateBody());
        // No port and port 5060 hash the same, so 5060 is treated as the default for sip.
        assertEquals(new SipURL("sip:a@h").hashCode(), new SipURL("sip:a@h:5060").hashCode());
        SipURL utf8 = new SipURL("sip:j%C3%A9r%C3%B4me@h");
        assertEquals("j\u00e9r\u00f4me", utf8.getUserName());
        // getUserName returns the decoded text, but generateBody writes the escaped form back
        // unchanged.
        assertEquals("sip:j%C3%A9r%C3%B4me@h", utf8.generateBody());

        From from = new From("\"Bob\" <sip:bob@example.com>;tag=1");
        assertEquals("1", from.getTag());
        assertEquals("Bob", from.getNameAddress().getDisplayNameWithoutQuotes());
        // Without angle brackets, ";tag=88" belongs to the To header, not to the URI.
        To to = To.parse(new ParseState("sip:carol@example.com;tag=88"));
        assertEquals("88", to.getTag());
        assertEquals("carol", to.getNameAddress().getAddress().getUserName());
        // A From built from a To carries the same parameters, tag included.
        assertEquals(new From(to).getParametersClone(), to.getParametersClone());

        // Spaces around the slashes and before ';' are accepted, the transport is upper-cased and
        // the IPv6 host keeps its brackets.
        Via via = Via.parse(new ParseState("SIP / 2.0 / tls [::1]:5061 ; branch=z9hG4bKx;maddr=224.0.1.75"));
        assertEquals("TLS", via.getTransport());
        assertEquals("[::1]", via.getHost());
        assertEquals("z9hG4bKx", via.getBranch());
        assertEquals("224.0.1.75", via.getMAddr());
        // The port was written explicitly, so isDefaultPort is false even though 5061 is also what
        // a TLS Via with no port reports on the next line.
        assertFalse(via.isDefaultPort());
        assertEquals(5061, Via.parse(new ParseState("SIP/2.0/TLS h")).getPort());

        // A quoted parameter value keeps its quotes, and getBody writes the parameters in a
        // different order from the input (+sip.instance before expires).
        Contact contact = Contact.parse(new ParseState("\"A B\" <sip:ab@h;transport=tcp>;expires=60;+sip.instance=\"<urn:uuid:1>\""));
        assertEquals("60", contact.getParameter("expires"));
        assertEquals("\"<urn:uuid:1>\"", contact.getParameter("+sip.instance"));
        assertEquals("\"A B\" <sip:ab@h;transport=tcp>;+sip.instance=\"<urn:uuid:1>\";expires=60", contact.getBody());
        try {
            contact.setParameter("q", "1");
            fail("a parsed header is locked");
        } catch (SipException expected) {
        }
        // The clone gets its own URI: setting the copy's port leaves the original's port at -1,
        // the value for no port given.
        Contact copy = (Contact) contact.clone();
        copy.getNameAddress().getAddress().setPort(5099);
        assertEquals(-1, contact.getNameAddress().getAddress().port);
    }

    @Test
    public void routeSetAndStrictRouting() throws Exception {
        SipResponse ok = (SipResponse) parse(OK);
        // With false the Record-Route list comes out reversed (p2 first); with true it keeps the
        // received order (p1 first).
        Route[] uac = SipUtil.createRoutes(ok.getRecordRoutes(), false);
        Route[] uas = SipUtil.createRoutes(ok.getRecordRoutes(), true);
        assertEquals("p2.example.com", uac[0].getNameAddress().getAddress().getHost());
        assertEquals("p1.example.com", uas[0].getNameAddress().getAddress().getHost());
        Route strict = Route.parse(new ParseState("<sip:p3.example.com;method=INVITE;transport=tcp?priority=urgent>"));
        // The method parameter and the "?priority" part are dropped, while transport stays.
        assertEquals("sip:p3.example.com;transport=tcp", SipUtil.stripRouteToRequestURL(strict).generateBody());
    }

    @Test
    public void compactNamesListsFoldingAndUnknownHeaders() throws Exception {
        // Uses compact names (v Via, f From, t To, i Call-ID, k Supported, l Content-Length), two
        // Vias on one line, a CSeq folded onto a line starting with a space, and two custom
        // headers whose names differ only in case.
        String text = "OPTIONS sip:h SIP/2.0\r\n"
                + "v: SIP/2.0/UDP a;branch=z9hG4bK1, SIP/2.0/UDP b;branch=z9hG4bK2\r\n"
                + "f: <sip:x@h>;tag=1\r\nt: <sip:y@h>\r\ni: id1\r\nCSeq: 1\r\n OPTIONS\r\n"
                + "k: 100rel\r\nSupported: timer\r\nX-Custom: Some Value, Another\r\n"
                + "x-custom: more\r\nl: 0\r\n\r\n";
        SipMessage msg = parse(text);
        assertEquals("b", msg.getVias()[1].getHost());
        // The folded CSeq line is joined, so the method on the continuation line is read.
        assertEquals("OPTIONS", msg.getCSeq().getMethod());
        assertEquals("id1", msg.getCallId());
        // "k: 100rel" and "Supported: timer" add up to two entries.
        assertEquals(2, msg.getSupported().length);
        // Lookup ignores case, so both custom headers are found; their body is kept whole, comma
        // included.
        SipHeader[] custom = msg.getHeaders("X-CUSTOM");
        assertEquals(2, custom.length);
        assertEquals("Some Value, Another", custom[0].getBody());
        String out = new String(msg.getMessageAsBytes(), StandardCharsets.UTF_8);
        // On output the two Vias go on separate lines under their full name, the two Supported
        // values are merged onto one line, and the custom headers keep separate lines with their
        // own spelling.
        assertTrue(out, out.contains("Via: SIP/2.0/UDP a;branch=z9hG4bK1\r\nVia: SIP/2.0/UDP b;branch=z9hG4bK2\r\n"));
        assertTrue(out, out.contains("Supported: 100rel, timer\r\n"));
        assertTrue(out, out.contains("X-Custom: Some Value, Another\r\nx-custom: more\r\n"));
    }

    @Test
    public void everyNamedHeaderParsesAndWritesBack() throws Exception {
        // Each row holds a header name followed by its values. The values are joined with ", "
        // into one line, and parsing must split them back into exactly that many headers, each of
        // a dedicated class, whose getBody returns the value. The Date and Reason rows each hold
        // one value that contains a comma, so the count also proves these are not split.
        String[][] headers = {
                {"Accept", "application/sdp;level=1", "application/pidf+xml"},
                {"Accept-Contact", "*;+sip.video;explicit"},
                {"Accept-Encoding", "gzip;q=0.5", "identity"},
                {"Accept-Language", "da", "en-gb;q=0.8"},
                {"Alert-Info", "<http://www.example.com/sounds/moo.wav>"},
                {"Allow", "INVITE", "ACK", "BYE"},
                {"Allow-Events", "presence", "dialog"},
                {"Call-Info", "<http://wwww.example.com/alice/photo.jpg>;purpose=icon", "<sip:x@h;lr>;purpose=info"},
                {"Content-Disposition", "session;handling=required"},
                {"Content-Encoding", "gzip"},
                {"Content-Language", "fr"},
                {"Date", "Sat, 13 Nov 2010 23:29:00 GMT"},
                {"Diversion", "<sip:a@h>;reason=unconditional"},
                {"History-Info", "<sip:a@h>;index=1", "<sip:b@h>;index=1.1"},
                {"Max-Forwards", "70"},
                {"P-Asserted-Identity", "\"Cullen\" <sip:fluffy@cisco.com>", "<tel:+14085264000>"},
                {"P-Preferred-Identity", "<sip:a@h>"},
                {"Path", "<sip:P1.example.com;lr>"},
                {"Privacy", "id;user"},
                {"Proxy-Require", "foo"},
                {"Reason", "SIP;cause=200;text=\"Call completed, elsewhere\""},
                {"Refer-To", "<sip:b@h?replaces=12345%40h%3Bto-tag%3D1>"},
                {"Referred-By", "<sip:r@h>"},
                {"Reject-Contact", "*;actor=\"msg-taker\""},
                {"Replaces", "12345@h;from-tag=2;to-tag=1"},
                {"Request-Disposition", "proxy", "recurse"},
                {"Retry-After", "18000;duration=3600"},
                {"Service-Route", "<sip:orig@scscf.example.com;lr>"},
                {"Session-Expires", "4000;refresher=uac"},
                {"Timestamp", "54"},
                {"Unsupported", "foo"},
                {"RSeq", "988789"},
                {"RAck", "776656 1 INVITE"},
        };
        // The table lists Max-Forwards itself, so the one in REGISTER is removed; otherwise
        // getHeaders would return two where the row expects one.
        String base = REGISTER.replace("Max-Forwards: 70\r\n", "");
        // Cuts the closing blank-line CRLF so the table's headers follow "Content-Length: 0"; it
        // is put back before parsing.
        StringBuilder text = new StringBuilder(base.substring(0, base.length() - 2));
        for (String[] h : headers) {
            text.append(h[0]).append(": ").append(String.join(", ", java.util.Arrays.copyOfRange(h, 1, h.length))).append("\r\n");
        }
        SipMessage msg = parse(text.append("\r\n").toString());
        for (String[] h : headers) {
            SipHeader[] parsed = msg.getHeaders(h[0]);
            assertEquals(h[0], h.length - 1, parsed.length);
            for (int i = 0; i < parsed.length; i++) {
                assertTrue(h[0], parsed[i].getClass() != SipHeader.class);
                assertEquals(h[i + 1], parsed[i].getBody());
            }
        }
        // The typed classes also give numeric access to the RSeq number and the RAck number.
        assertEquals(988789, ((RSeq) msg.getHeaders("RSeq")[0]).getSequenceNumber());
        assertEquals(776656, ((RAck) msg.getHeaders("RAck")[0]).getRSequenceNumber());
    }

    /** a quote, an escaped quote or an escaped backslash inside quoted text leaves the text where it ends */
    @Test
    public void quotedTextsEndAtTheirClosingQuote() throws Exception {
        // A '>' inside the quoted display name does not end the name-address, so the host is still
        // read from the URI.
        From from = new From("\"a>b\" <sip:x@h>;tag=2");
        assertEquals("a>b", from.getNameAddress().getDisplayNameWithoutQuotes());
        assertEquals("h", from.getNameAddress().getAddress().getHost());
        // The input is: quote, a, backslash, backslash, quote, ";x". The escaped backslash does
        // not escape the quote after it, so readString stops there with the escape kept, and pos
        // lands on ';'.
        ParseState state = new ParseState("\"a\\\\\";x");
        assertEquals("a\\\\", state.readString());
        assertEquals(';', state.charAt(state.pos));
        // The escaped quote does not end the text, and getText keeps its backslash.
        assertEquals("a\\\"", Warning.parse("399 h \"a\\\"\"").getText());
    }

    @Test
    public void malformedMessagesAreRejected() throws Exception {
        // In order: a missing SIP version, a four-digit status, version 3.0, a header line without
        // a colon, a non-numeric CSeq, a CSeq method that differs from the request method, no
        // Call-ID, a Via without a transport, a non-numeric To port, and a Content-Length of 20
        // with no body.
        String[] bad = {
                "INVITE sip:bob@example.com\r\n\r\n",
                "SIP/2.0 2000 OK\r\n\r\n",
                "INVITE sip:bob@example.com SIP/3.0\r\n\r\n",
                "SIP/2.0 200 OK\r\nNo colon here\r\n\r\n",
                REGISTER.replace("CSeq: 1 REGISTER", "CSeq: one REGISTER"),
                REGISTER.replace("CSeq: 1 REGISTER", "CSeq: 1 INVITE"),
                REGISTER.replace("Call-ID: 1j9FpLxk3uxtm8tn@10.0.0.5\r\n", ""),
                REGISTER.replace("Via: SIP/2.0/UDP", "Via: SIP/2.0"),
                REGISTER.replace("<sip:alice@example.com>\r\n", "<sip:alice@example.com:50x>\r\n"),
                REGISTER.replace("Content-Length: 0", "Content-Length: 20"),
        };
        for (String text : bad) {
            try {
                parse(text);
                fail("accepted: " + text);
            } catch (SipException expected) {
            }
        }
        // A bad optional header fails only when it is read.
        SipMessage msg = parse(REGISTER.replace("Expires: 3600", "Expires: soon"));
        try {
            msg.getExpires();
            fail("bad Expires read");
        } catch (SipException expected) {
        }
        // The 400 reply copies the headers as they came, even one that doesn't parse.
        SipRequest broken = (SipRequest) SipMessage.parseHeaders(new ByteArrayInputStream(
                REGISTER.replace("CSeq: 1 REGISTER", "CSeq: x").getBytes(StandardCharsets.UTF_8)), false);
        // parseHeaders alone skips parseBody, lock and messageCheck, so the bad CSeq has not been
        // rejected yet. The 400 reply starts with the request's Via exactly as received, bare
        // rport included.
        String reply = new String(SipUtil.buildResponse400(broken).getMessageAsBytes(), StandardCharsets.UTF_8);
        assertTrue(reply, reply.startsWith("SIP/2.0 400 Bad Request\r\nVia: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bK776;rport\r\n"));
        assertTrue(reply, reply.contains("CSeq: x\r\n"));
    }

    @Test
    public void bodyFramingLockingAndCloning() throws Exception {
        // A datagram without Content-Length has its body up to the end; a stream has none.
        String noLength = INVITE.replaceAll("Content-Length: \\d+\r\n", "");
        // The regex removes the header whatever the length, so the datagram framing takes all the
        // bytes after the blank line as the body.
        assertArrayEquals(SDP.getBytes(StandardCharsets.UTF_8), parse(noLength).getBodyAsBytes());
        // A stream holding only CRLFs gives null, not a message.
        assertNull(SipMessage.parseHeaders(new ByteArrayInputStream("\r\n\r\n".getBytes()), true));
        // Keep-alive CRLFs before the start line are skipped.
        assertEquals("REGISTER", ((SipRequest) parse("\r\n\r\n" + REGISTER, true)).getMethod());

        // parse locks the message, so any setter then throws SipException.
        SipRequest locked = (SipRequest) parse(REGISTER);
        try {
            locked.setCallId("other");
            fail("a locked message was changed");
        } catch (SipException expected) {
        }
        // The clone is independent and unlocked: removing its Vias and adding a Supported header
        // leave the locked original unchanged.
        SipRequest copy = (SipRequest) locked.clone();
        copy.removeVias();
        copy.addHeader(new Supported("path"), true);
        assertTrue(locked.hasVia());
        assertEquals(0, locked.getSupported().length);
        // unlock reports whether the message was locked: false for the clone, true for the parsed
        // one. Because of &&, locked.unlock() runs only if copy.unlock() returned false.
        assertTrue(copy.unlock() == false && locked.unlock());
    }
}
