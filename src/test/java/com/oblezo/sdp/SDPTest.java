package com.oblezo.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SDPTest {

	/** Every field type, in the order SDP prints them. */
	static final String FULL = "v=0\r\n"
			+ "o=jdoe 2890844526 2890842807 IN IP4 10.47.16.5\r\n"
			+ "s=SDP Seminar\r\n"
			+ "i=A Seminar on the session description protocol\r\n"
			+ "u=http://www.example.com/seminars/sdp.pdf\r\n"
			+ "e=j.doe@example.com (Jane Doe)\r\n"
			+ "p=+1 617 555-6011\r\n"
			+ "c=IN IP4 224.2.17.12/127\r\n"
			+ "b=CT:128\r\n"
			+ "t=2873397496 2873404696\r\n"
			+ "r=7d 1h 0 25h\r\n"
			+ "z=2882844526 -1h 2898848070 0\r\n"
			+ "k=prompt\r\n"
			+ "a=recvonly\r\n"
			+ "m=audio 49170 RTP/AVP 0\r\n"
			+ "m=video 51372/2 RTP/AVP 99\r\n"
			+ "i=main camera\r\n"
			+ "c=IN IP6 FF15::101/3\r\n"
			+ "b=AS:64\r\n"
			+ "k=base64:c2VjcmV0\r\n"
			+ "a=rtpmap:99 h263-1998/90000\r\n"
			+ "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:d0RmdmcmVCspeEc3QGZiNWpVLFJhQX1cfHAwJSoj|2^20|1:32\r\n";

	static SDP read(String text) throws SDPException {
		SDP sdp = new SDP();
		sdp.read(text.getBytes(StandardCharsets.UTF_8));
		return sdp;
	}

	@Test
	public void parsePrintAndCopy() throws Exception {
		SDP sdp = read(FULL);
		assertEquals(FULL, new String(sdp.write(), StandardCharsets.UTF_8));
		MediaDescription video = sdp.getMediaDescription(1);
		assertEquals("FF15::101", video.getConnectionInfo().getAddress());
		assertEquals("inline:d0RmdmcmVCspeEc3QGZiNWpVLFJhQX1cfHAwJSoj|2^20|1:32",
				video.getAttribute(1).getValue().substring("1 AES_CM_128_HMAC_SHA1_80 ".length()));

		SDP copy = (SDP) sdp.clone();
		copy.getMediaDescription(1).getMediaAnnouncement().setPort(0);
		copy.getMediaDescription(1).removeAllAttributes();
		copy.getTimeDescription(0).getRepeatTime(0).addOffsetFromStartTime(60);
		assertEquals(FULL, sdp.toString());
		assertTrue(copy.toString().contains("m=video 0/2 RTP/AVP 99\r\n"));
		assertTrue(copy.toString().contains("r=7d 1h 0 25h 1m\r\n"));
	}

	/** Lines that break the grammar are refused with SDPException, never another exception. */
	@Test
	public void badLines() {
		String head = "v=0\r\no=- 1 1 IN IP4 h\r\ns=-\r\nc=IN IP4 10.0.0.1\r\nt=0 0\r\n";
		String[] bad = {
				head + "x\r\n",                                // too short to be a line
				head + "a:rtpmap\r\n",                         // no '='
				head + "q=what\r\n",                           // unknown type
				"v=0\r\nv=0\r\n",                              // a second v=
				"v=x\r\n",                                     // version not a number
				"v=0\r\no=- 1 IN IP4 h\r\n",                   // origin misses a field
				"v=0\r\no=- one 1 IN IP4 h\r\n",               // session id not a number
				head.replace("t=0 0", "t=0") ,                 // t= misses stop time
				head + "r=1h\r\n",                             // r= without offsets
				head + "z=2882844526\r\n",                     // z= without offset
				head + "k=clear\r\n",                          // clear needs a key
				head + "b=AS\r\n",                             // b= without value
				head.replace("10.0.0.1", "10.0.0.1/x"),        // bad ttl
				head + "m=audio port RTP/AVP 0\r\n",           // port not a number
				head + "m=audio 5000 RTP/AVP\r\n",             // no format
				head + "m=audio 5000 RTP/AVP 0\r\nt=0 0\r\n",  // session line inside media
				head + "m=audio 5000 RTP/AVP 0\r\nc=IN IP4 a\r\nc=IN IP4 b\r\n", // 2nd media c=
				"v=0\r\ns=-\r\nt=0 0\r\n",                     // no c= and no media
		};
		for (String text : bad) {
			try {
				read(text);
				fail("accepted: " + text);
			} catch (SDPException expected) {
			}
		}
	}

	@Test
	public void propertyAttributeAndColonsInValue() throws Exception {
		Attribute a = new Attribute();
		a.scan("candidate:1 1 UDP 2130706431 10.0.1.1 8998 typ host");
		assertEquals("candidate", a.getName());
		assertEquals("1 1 UDP 2130706431 10.0.1.1 8998 typ host", a.getValue());
		a.scan("sendrecv");
		assertEquals(null, a.getValue());
		assertEquals("sendrecv", a.toString());
	}
}
