/*
 * Exercises SIP digest authentication: the MD5 response for a known vector, and AuthPass
 * rebuilding a REGISTER after 401 and 407 challenges with Authorization and Proxy-Authorization
 * credentials. Challenge responses are assembled as text from the REGISTER's own header lines and
 * parsed, and each expected digest is recomputed with MessageDigest so the formulas for no qop,
 * qop=auth and qop=auth-int are checked independently of the code under test.
 */
package com.oblezo.sip.stack.message.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.util.AuthPass;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class DigestAuthTest {
    /**
     * challenge copies the Via to CSeq lines verbatim, so every response matches this request's
     * transaction.
     */
    static final String REGISTER = "REGISTER sip:example.com SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bK776\r\n"
            + "From: <sip:alice@example.com>;tag=a73kszlfl\r\n"
            + "To: <sip:alice@example.com>\r\n"
            + "Call-ID: 1j9FpLxk3uxtm8tn@10.0.0.5\r\n"
            + "CSeq: 1 REGISTER\r\n\r\n";

    /**
     * Returns the same credentials for both realms and null for any other realm, which is how the
     * unknown-realm case ends with no retry.
     */
    static final ClientAuthenticationCallbacks ALICE = realm ->
            realm.equals("example.com") || realm.equals("proxy.example.com")
                    ? new SecurityTriad("alice", "alice", "secret") : null;

    /**
     * Headers and body are read from one stream, so the body starts where the header parse
     * stopped; the message is locked before it is returned.
     */
    static SipMessage parse(String text) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        SipMessage msg = SipMessage.parseHeaders(in, false);
        msg.parseBody(in);
        msg.lock();
        return msg;
    }

    /**
     * The substring runs from "Via:" through the CRLF ending the CSeq line, the +2 keeping that
     * CRLF and dropping the blank line; the challenge header and a new blank line follow. Example:
     * params realm="x", nonce="y" become the line WWW-Authenticate: Digest realm="x", nonce="y".
     */
    static SipResponse challenge(int code, String header, String params) throws Exception {
        return (SipResponse) parse("SIP/2.0 " + code + " Auth\r\n"
                + REGISTER.substring(REGISTER.indexOf("Via:"), REGISTER.indexOf("\r\n\r\n") + 2)
                + header + ": Digest " + params + "\r\n\r\n");
    }

    static String md5(String text) throws Exception {
        return HexString.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void rfc2617ExampleResponse() throws Exception {
        SipRequest get = new SipRequest();
        get.setCSeq(new CSeq(1, "GET"));
        // The request carries GET only in its CSeq, and the expected value needs GET in HA2, so
        // createResponse takes the method from there.
        assertEquals("6629fae49393a05397450978507c4ef1", DigestChallenge.createResponse(get, "testrealm@host.com",
                "Mufasa", "Circle Of Life", null, "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093",
                "auth", "00000001", "0a4f113b"));
    }

    @Test
    public void answers401And407ThroughAuthPass() throws Exception {
        SipRequest register = (SipRequest) parse(REGISTER);
        AuthPass authPass = new AuthPass();

        // 401 with qop: the response covers nc, cnonce and qop (RFC 2617 §3.2.2.1).
        SipRequest retry = authPass.rebuildRequestWithAuthentication(register, 0,
                challenge(401, "WWW-Authenticate", "realm=\"example.com\", nonce=\"n1\", qop=\"auth,auth-int\", algorithm=MD5"),
                ALICE);
        // The rebuilt request carries no Via, and its CSeq number moves from 1 to 2 as a new
        // request.
        assertFalse(retry.hasVia());
        assertEquals(2, retry.getCSeq().getSequenceNumber());
        String text = new String(retry.getMessageAsBytes(), StandardCharsets.UTF_8);
        // Serializing and parsing again means these checks also cover writing and reading the
        // Authorization header.
        DigestCredential credential = (DigestCredential) ((Authorization)
                parse(text).getHeaders("Authorization")[0]).getCredential();
        assertEquals("sip:example.com", credential.getUri());
        // Of the offered "auth,auth-int", auth is chosen, and the first use of nonce n1 gets nc
        // 00000001.
        assertEquals("auth", credential.getQop());
        assertEquals("00000001", credential.getNc());
        String ha1 = md5("alice:example.com:secret");
        String ha2 = md5("REGISTER:sip:example.com");
        assertEquals(md5(ha1 + ":n1:00000001:" + credential.getCnonce() + ":auth:" + ha2), credential.getResponse());

        // The same realm again is a wrong password, unless updates were enabled.
        SipResponse again = challenge(401, "WWW-Authenticate", "realm=\"example.com\", nonce=\"n2\"");
        assertNull(authPass.rebuildRequestWithAuthentication(retry, 0, again, ALICE));
        authPass.enableUpdateAuthentication();
        SipRequest third = authPass.rebuildRequestWithAuthentication(retry, 0, again, ALICE);
        assertEquals(3, third.getCSeq().getSequenceNumber());
        credential = (DigestCredential) ((Authorization)
                third.getHeaders("Authorization")[0]).getCredential();
        // The n2 challenge offers no qop, so the response leaves out nc, cnonce and qop and is
        // MD5(HA1:n2:HA2).
        assertNull(credential.getQop());
        assertEquals(md5(ha1 + ":n2:" + ha2), credential.getResponse());

        // 407 from a proxy adds a Proxy-Authorization; later requests carry both with the next nc.
        SipRequest fourth = authPass.rebuildRequestWithAuthentication(third, 0,
                challenge(407, "Proxy-Authenticate", "realm=\"proxy.example.com\", nonce=\"p1\", qop=auth, opaque=\"o\""),
                ALICE);
        // The 401 credential stays on the request and the proxy's credential is added next to it.
        assertTrue(fourth.hasAuthorization() && fourth.hasProxyAuthorization());
        SipRequest next = (SipRequest) fourth.clone();
        // Reusing the stored p1 challenge raises its nc to 00000002 and echoes the opaque value.
        authPass.useLastAuthentications(next, ALICE);
        DigestCredential proxy = (DigestCredential) ((ProxyAuthorization)
                next.getHeaders("Proxy-Authorization")[0]).getCredential();
        assertEquals("00000002", proxy.getNc());
        assertEquals("o", proxy.getOpaque());
        // An unknown realm gives no retry.
        assertNull(new AuthPass().rebuildRequestWithAuthentication(register, 0,
                challenge(401, "WWW-Authenticate", "realm=\"other\", nonce=\"x\""), ALICE));
    }

    /** a server offering only auth-int: the body's hash, of an empty body for a REGISTER, goes into HA2 */
    @Test
    public void authIntCoversTheBodyHash() throws Exception {
        // Only auth-int is offered, so HA2 becomes MD5(method:uri:MD5(body)); the REGISTER has no
        // body, which makes the inner hash md5("").
        SipRequest retry = new AuthPass().rebuildRequestWithAuthentication((SipRequest) parse(REGISTER), 0,
                challenge(401, "WWW-Authenticate", "realm=\"example.com\", nonce=\"n1\", qop=\"auth-int\""), ALICE);
        DigestCredential credential = (DigestCredential) ((Authorization)
                retry.getHeaders("Authorization")[0]).getCredential();
        assertEquals("auth-int", credential.getQop());
        String ha2 = md5("REGISTER:sip:example.com:" + md5(""));
        assertEquals(md5(md5("alice:example.com:secret") + ":n1:00000001:" + credential.getCnonce() + ":auth-int:" + ha2),
                credential.getResponse());
    }
}
