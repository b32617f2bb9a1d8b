/*
 * Checks MessageUtils on a parsed INVITE: adding and removing option tags in Supported and Require
 * without duplicates, and copying named headers, all headers but excluded ones, and the body onto
 * another message. options flattens a header array to its body strings so tag order can be
 * compared directly.
 */
package com.oblezo.sip.stack.message.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Supported;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.Test;

public class MessageUtilsTest {
    /**
     * Content-Length 4 matches the four bytes of "v=0\n", which are exactly the bytes copyBody is
     * expected to carry over.
     */
    static final String INVITE = "INVITE sip:bob@example.com SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 10.0.0.7;branch=z9hG4bK74bf9\r\n"
            + "From: <sip:alice@example.org>;tag=1\r\n"
            + "To: <sip:bob@example.com>\r\n"
            + "Call-ID: c1\r\n"
            + "CSeq: 2 INVITE\r\n"
            + "Supported: 100rel, timer\r\n"
            + "Content-Type: application/sdp\r\n"
            + "Content-Length: 4\r\n\r\nv=0\n";

    /**
     * Each call parses a new message, so no test sees another's changes.
     */
    static SipMessage invite() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(INVITE.getBytes(StandardCharsets.UTF_8));
        SipMessage msg = SipMessage.parseHeaders(in, false);
        msg.parseBody(in);
        return msg;
    }

    static String[] options(SipHeader[] headers) {
        String[] out = new String[headers.length];
        for (int i = 0; i < headers.length; i++) {
            out[i] = headers[i].getBody();
        }
        return out;
    }

    @Test
    public void optionTagsAreAddedOnceAndRemoved() throws Exception {
        SipMessage msg = invite();
        // timer is already present and is not added again; path goes to the end, after the parsed
        // tags.
        MessageUtils.setSupported(msg, "timer");
        MessageUtils.setSupported(msg, "path");
        assertArrayEquals(new String[]{"100rel", "timer", "path"}, options(msg.getSupported()));
        // Removing the first tag keeps the remaining tags in order.
        MessageUtils.removeSupported(msg, "100rel");
        assertArrayEquals(new String[]{"timer", "path"}, options(msg.getSupported()));
        assertTrue(Supported.hasOption(msg.getSupported(), "path"));

        MessageUtils.setRequire(msg, "100rel");
        // A second setRequire adds nothing and a second removeRequire on an absent tag changes
        // nothing; once the last tag is gone, no Require header is written at all.
        MessageUtils.setRequire(msg, "100rel");
        assertEquals(1, msg.getRequires().length);
        MessageUtils.removeRequire(msg, "100rel");
        MessageUtils.removeRequire(msg, "100rel");
        assertEquals(0, msg.getRequires().length);
        assertFalse(new String(msg.getMessageAsBytes(), StandardCharsets.UTF_8).contains("Require"));
    }

    @Test
    public void copiesHeadersAndBody() throws Exception {
        SipMessage invite = invite();
        SipResponse ringing = new SipResponse(180, "Ringing");
        // Only the three named headers are copied, so the response has no From.
        MessageUtils.copyHeaders(invite, ringing, new HashSet<String>(Arrays.asList("Via", "Call-ID", "CSeq")));
        assertEquals("c1", ringing.getCallId());
        assertEquals("z9hG4bK74bf9", ringing.getVia(true).getBranch());
        assertFalse(ringing.getHeadersMap().containsKey("From"));

        SipRequest copy = new SipRequest();
        // Everything but Supported is copied: From arrives with its tag, Supported does not.
        MessageUtils.copyHeadersExclude(invite, copy, Collections.singleton("Supported"));
        assertEquals("1", copy.getFrom().getTag());
        assertEquals(0, copy.getSupported().length);
        // copyBody brings the Content-Type along with the body bytes.
        MessageUtils.copyBody(invite, copy);
        assertEquals("application/sdp", copy.getContentType().getBody());
        assertArrayEquals("v=0\n".getBytes(), copy.getBodyAsBytes());
    }
}
