/*
 * Runs SDP offer/answer between two fixed sides through OfferAnswerUtil. The send helper
 * round-trips each SDP through its text form, so every check works on what a peer would parse. A
 * builds its offer from profiles and codec lists. B checks and answers it, filling lists of the
 * codecs it will use, and then A applies B's answer to its own offer. Further tests cover hold
 * direction, refusal when no codec is shared, bad input raising SDPException, video detection, ICE
 * candidate parsing and SDES crypto attributes.
 */
package com.oblezo.sdp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.SDPUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Offer / answer between two sides, A (offerer, 10.0.0.1) and B (answerer, 10.0.0.2), with SDP sent as text. */
public class OfferAnswerUtilTest {

	/**
	 * Fixed inline key strings, one per side; the tests check that each side ends up holding the
	 * other's string as its remote key.
	 */
	static final String KEY_A = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwd";
	static final String KEY_B = "HRwbGhkYFxYVFBMSERAPDg0MCwoJCAcGBQQDAgEA";
	static final CryptoAttr.Suite AES_80 = CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_80;
	static final CryptoAttr.Suite AES_32 = CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_32;

	/**
	 * Shortcut for an 8000 Hz single-channel codec; only mime, payload type, fmtp, crypto suites
	 * and key vary between calls.
	 */
	static SupportedCodec codec(String mime, int pt, String fmtp, CryptoAttr.Suite[] suites, String key) {
		return new SupportedCodec(mime, 8000, 1, pt, fmtp, false, 20, false, suites, key, null);
	}

	/**
	 * Returns a growable ArrayList rather than the fixed-size view Arrays.asList gives.
	 */
	static List<SupportedCodec> list(SupportedCodec... codecs) {
		return new ArrayList<SupportedCodec>(Arrays.asList(codecs));
	}

	/**
	 * Prints and reparses the SDP, so tests see exactly what a peer would receive and any print or
	 * parse error surfaces.
	 */
	static SDP send(SDP sdp) throws SDPException {
		SDP received = new SDP();
		received.read(sdp.toString().getBytes(StandardCharsets.UTF_8));
		return received;
	}

	/**
	 * A lists PCMU twice, once with two crypto suites and once without, then PCMA. The expected
	 * offer text shows the crypto entry in the RTP/SAVP section and the plain entries in RTP/AVP.
	 */
	static final List<SupportedCodec> AUDIO_A = list(codec("PCMU", 0, null, new CryptoAttr.Suite[] { AES_80, AES_32 }, KEY_A),
			codec("PCMU", 0, null, null, null), codec("PCMA", 8, null, null, null));
	static final List<SupportedCodec> DTMF_A = list(codec("telephone-event", 101, "0-15", null, null));
	/**
	 * B supports only the 32-bit tag suite for SRTP PCMU, so its answer must pick A's crypto tag
	 * 2.
	 */
	static final List<SupportedCodec> AUDIO_B = list(codec("PCMU", 0, null, new CryptoAttr.Suite[] { AES_32 }, KEY_B),
			codec("PCMA", 8, null, null, null));
	static final List<SupportedCodec> DTMF_B = list(codec("telephone-event", 101, "0-15", null, null));

	/**
	 * Three profiles give three m= lines in this order: SRTP audio, plain audio with DTMF, and
	 * video. No video codecs are passed, so the video line goes out with port 0 despite the 6000
	 * argument. 7 and 1 become the session id and version in the o= line.
	 */
	static SDP offerOfA() throws SDPException {
		List<RtpProfile> profiles = Arrays.asList(new RtpProfile("audio", "RTP/SAVP"), new RtpProfile("audio", "RTP/AVP"),
				new RtpProfile("video", "RTP/AVP"));
		return OfferAnswerUtil.buildOfferSdp("10.0.0.1", profiles, AUDIO_A, DTMF_A, 4000, null, null, 6000, null, 7, 1, false);
	}

	@Test
	public void buildOffer() throws Exception {
		// The SAVP line lists only codecs with suites, with one a=crypto per suite numbered from
		// 1. The AVP line adds PCMA and telephone-event with its fmtp, and the codec-less video
		// line carries port 0 and format 19.
		assertEquals("v=0\r\no=mv 7 1 IN IP4 10.0.0.1\r\ns=-\r\nc=IN IP4 10.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 4000 RTP/SAVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
				+ "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + KEY_A + "\r\n"
				+ "a=crypto:2 AES_CM_128_HMAC_SHA1_32 inline:" + KEY_A + "\r\n"
				+ "m=audio 4000 RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n"
				+ "m=video 0 RTP/AVP 19\r\n", offerOfA().toString());
	}

	@Test
	public void checkOffer() throws Exception {
		SDP offer = send(offerOfA());
		// B can take the offer as it is. Passing true instead of false makes the same offer fail,
		// and so does a codec list that shares nothing with the offer.
		assertTrue(OfferAnswerUtil.checkOffer(offer, false, AUDIO_B));
		assertFalse(OfferAnswerUtil.checkOffer(offer, true, AUDIO_B));
		assertFalse(OfferAnswerUtil.checkOffer(offer, false, list(codec("G722", 9, null, null, null))));
	}

	/** B answers A's offer, A applies B's answer: both end on SRTP PCMU, each with the other's key. */
	@Test
	public void answerAnOfferAndUseTheAnswer() throws Exception {
		SDP offer = send(offerOfA());
		SDP answer = new SDP();
		List<RtpProfile> profilesB = new ArrayList<RtpProfile>();
		List<UsingCodec> audioB = new ArrayList<UsingCodec>(), dtmfB = new ArrayList<UsingCodec>(), videoB = new ArrayList<UsingCodec>();
		// Fills answer and the lists of profiles and codecs B will use; it returns false when
		// nothing is accepted, as the refusal test shows.
		assertTrue(OfferAnswerUtil.buildAnswerSdp(offer, "10.0.0.2", AUDIO_B, DTMF_B, 5000, null, null, null, 0, null, null,
				3, 1, false, answer, profilesB, audioB, dtmfB, videoB));
		// B accepts the SAVP section with its one suite, keeping A's crypto tag 2, and refuses the
		// plain audio and video sections with port 0. The DTMF offered in the AVP line therefore
		// goes unused.
		assertEquals("v=0\r\no=mv 3 1 IN IP4 10.0.0.2\r\ns=-\r\nc=IN IP4 10.0.0.2\r\nt=0 0\r\n"
				+ "m=audio 5000 RTP/SAVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
				+ "a=crypto:2 AES_CM_128_HMAC_SHA1_32 inline:" + KEY_B + "\r\n"
				+ "m=audio 0 RTP/AVP 19\r\nm=video 0 RTP/AVP 19\r\n", answer.toString());
		assertEquals(1, audioB.size());
		assertEquals(0, dtmfB.size());
		UsingCodec b = audioB.get(0);
		// The codec in use points at A's address and port from the offer; its remote crypto holds
		// A's key and its local crypto B's own.
		assertEquals("10.0.0.1", b.getRemoteHost());
		assertEquals(4000, b.getRemotePort());
		assertEquals(KEY_A, b.getCryptoRemote().getKeyParam().getKeySalt());
		assertEquals(KEY_B, b.getCryptoLocal().getKeyParam().getKeySalt());

		List<UsingCodec> audioA = new ArrayList<UsingCodec>(), dtmfA = new ArrayList<UsingCodec>();
		List<RtpProfile> profilesA = new ArrayList<RtpProfile>();
		// A rebuilds its offer with the same arguments, which yields the same text, and applies
		// the received answer to it.
		assertTrue(OfferAnswerUtil.useAnswerSdp(offerOfA(), send(answer), profilesA, audioA, dtmfA, null));
		UsingCodec a = audioA.get(0);
		assertEquals(1, audioA.size());
		assertEquals("PCMU", a.getMime());
		assertEquals("10.0.0.2", a.getRemoteHost());
		assertEquals(5000, a.getRemotePort());
		assertTrue(a.canSend() && a.canReceive());
		assertEquals(AES_32, a.getCryptoRemote().getSuite());
		assertEquals(KEY_B, a.getCryptoRemote().getKeyParam().getKeySalt());
		assertEquals(KEY_A, a.getCryptoLocal().getKeyParam().getKeySalt());
		// Only the accepted SAVP audio profile is reported; refused sections are left out.
		assertEquals(Arrays.asList(new RtpProfile("audio", "RTP/SAVP")), profilesA);
	}

	/** A held offer (sendonly) makes the answer recvonly; the answerer then only receives. */
	@Test
	public void holdDirection() throws Exception {
		// The offer's direction is sendonly, and 2 is passed as the session version.
		SDP offer = OfferAnswerUtil.buildOfferSdp("10.0.0.1", Arrays.asList(new RtpProfile("audio", "RTP/AVP")), AUDIO_A,
				DTMF_A, 4000, "sendonly", null, 0, null, 7, 2, false);
		SDP answer = new SDP();
		List<UsingCodec> audioB = new ArrayList<UsingCodec>();
		OfferAnswerUtil.buildAnswerSdp(send(offer), "10.0.0.2", AUDIO_B, DTMF_B, 5000, null, null, null, 0, null, null, 3, 2,
				false, answer, null, audioB, new ArrayList<UsingCodec>(), null);
		assertTrue(answer.toString().contains("a=recvonly\r\n"));
		assertTrue(audioB.get(0).canReceive() && !audioB.get(0).canSend());
	}

	/** No common codec: every section is refused with port 0, and there is nothing to use. */
	@Test
	public void unsupportedCodecsAndBadInput() throws Exception {
		SDP answer = new SDP();
		List<UsingCodec> audio = new ArrayList<UsingCodec>();
		// G722 was not offered, so every section is refused, the call returns false and no audio
		// codec is filled.
		assertFalse(OfferAnswerUtil.buildAnswerSdp(send(offerOfA()), "10.0.0.2", list(codec("G722", 9, null, null, null)),
				list(), 5000, null, null, null, 0, null, null, 3, 1, false, answer, null, audio, new ArrayList<UsingCodec>(), null));
		assertTrue(audio.isEmpty());
		for (int i = 0; i < answer.getMediaDescriptionNumber(); i++) {
			assertEquals(0, answer.getMediaDescription(i).getMediaAnnouncement().getPort());
		}
		try {
			// Empty codec lists make buildOfferSdp throw, and so does the direction string "both"
			// below.
			OfferAnswerUtil.buildOfferSdp("10.0.0.1", Arrays.asList(new RtpProfile("audio", "RTP/AVP")), list(), list(), 4000,
					null, null, 0, null, 1, 1, false);
			fail("offer without codecs");
		} catch (SDPException expected) {
		}
		try {
			OfferAnswerUtil.buildOfferSdp("10.0.0.1", Arrays.asList(new RtpProfile("audio", "RTP/AVP")), AUDIO_A, DTMF_A,
					4000, "both", null, 0, null, 1, 1, false);
			fail("unknown direction");
		} catch (SDPException expected) {
		}
		SDP noAddress = new SDP();
		// This text parses, but checkOffer needs a connection address and throws SDPException when
		// there is no c= line.
		noAddress.read("v=0\r\no=- 1 1 IN IP4 h\r\ns=-\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\n".getBytes(StandardCharsets.UTF_8));
		try {
			OfferAnswerUtil.checkOffer(noAddress, false, AUDIO_B);
			fail("offer without c=");
		} catch (SDPException expected) {
		}
		SDP shortAnswer = send(offerOfA());
		// Removing the third m= line leaves the answer shorter than the offer, which useAnswerSdp
		// refuses.
		shortAnswer.removeMediaDescription(2);
		try {
			OfferAnswerUtil.useAnswerSdp(offerOfA(), shortAnswer, null, audio, new ArrayList<UsingCodec>(), null);
			fail("answer with fewer m= lines");
		} catch (SDPException expected) {
		}
	}

	@Test
	public void videoDetection() throws Exception {
		byte[] offer = offerOfA().write();
		// The offer has a video line but with port 0, so it counts as video yet not as active
		// video.
		assertTrue(SDPUtil.hasVideo(offer));
		assertFalse(SDPUtil.hasActiveVideo(offer));
		String h263 = "v=0\r\no=- 1 1 IN IP4 h\r\ns=-\r\nc=IN IP4 10.0.0.1\r\nt=0 0\r\nm=video 6000 RTP/AVP 34\r\n";
		List<SupportedCodec> vc = list(new SupportedCodec("H263", 90000, 1, 34, null, false, 0, false, null, null, null));
		// With a matching video codec and port 6000 the section is active. Adding a=inactive, or
		// mapping the payload type to a codec not in the list, makes it inactive.
		assertTrue(SDPUtil.hasActiveVideo(h263.getBytes(StandardCharsets.UTF_8), vc));
		assertFalse(SDPUtil.hasActiveVideo((h263 + "a=inactive\r\n").getBytes(StandardCharsets.UTF_8), vc));
		assertFalse(SDPUtil.hasActiveVideo(h263.replace(" 34", " 96\r\na=rtpmap:96 VP8/90000").getBytes(StandardCharsets.UTF_8), vc));
	}

	@Test
	public void iceCandidates() throws Exception {
		String text = "v=0\r\no=- 1 1 IN IP4 h\r\ns=-\r\nc=IN IP4 10.0.1.1\r\nt=0 0\r\nm=audio 8998 RTP/AVP 0\r\n"
				+ "a=candidate:1 1 UDP 2130706431 10.0.1.1 8998 typ host\r\n"
				+ "a=candidate:2 1 UDP 1694498815 192.0.2.3 45664 typ srflx raddr 10.0.1.1 rport 8998\r\n";
		SDP sdp = new SDP();
		sdp.read(text.getBytes(StandardCharsets.UTF_8));
		// Collects candidate attributes across the SDP, and returns null rather than an empty list
		// when there are none.
		List<CandidateAttr> candidates = CandidateAttr.getCandidateAttr(sdp);
		assertEquals(2, candidates.size());
		CandidateAttr srflx = candidates.get(1);
		assertEquals("192.0.2.3", srflx.getAddress());
		assertEquals(45664, srflx.getPort());
		assertEquals("srflx", srflx.getCandidateType());
		assertEquals("candidate:1 1 UDP 2130706431 10.0.1.1 8998 typ host", candidates.get(0).toString());

		sdp.getMediaDescription(0).removeAllAttributes();
		assertNull(CandidateAttr.getCandidateAttr(sdp));
		// A missing typ, component 0, priority 0, a non-numeric port and a misspelled typ keyword
		// are each refused.
		for (String bad : new String[] { "1 1 UDP 2130706431 10.0.1.1 8998 host", "1 0 UDP 1 a 1 typ host",
				"1 1 UDP 0 a 1 typ host", "1 1 UDP 1 a port typ host", "1 1 UDP 1 a 1 type host" }) {
			try {
				new CandidateAttr(bad);
				fail("accepted: " + bad);
			} catch (SDPException expected) {
			}
		}
	}

	@Test
	public void sdesCrypto() {
		// Two key params separated by ';', each with lifetime 2^20 and an MKI of value:length,
		// followed by session parameters; toString reproduces the exact text.
		String text = "1 AES_CM_128_HMAC_SHA1_80 inline:" + KEY_A + "|2^20|1:4;inline:" + KEY_B + "|2^20|2:4"
				+ " KDR=1 WSH=128 UNENCRYPTED_SRTP FEC_ORDER=SRTP_FEC";
		CryptoAttr ca = new CryptoAttr(text);
		assertEquals(text, ca.toString());
		assertEquals(2, ca.getKeyParams().size());
		// From the first key param, lifetime 2^20 parses to 1 << 20 and MKI length 4 comes from
		// 1:4.
		assertEquals(1L << 20, ca.getKeyParam().getLifetimeValue());
		assertEquals(4, ca.getKeyParam().getMkiLength());
		// The key-salt bytes have the same length as the base64 decode of the inline text.
		assertEquals(java.util.Base64.getDecoder().decode(KEY_A).length, ca.getKeyParam().getKeySaltBytes().length);
		assertEquals(27, ca.getKeyParams().get(1).getKeySaltBytes()[2]);
		// Each of these throws IllegalArgumentException: missing key params, a non-numeric tag,
		// inline without a key, a bad lifetime exponent, junk after the key, an out-of-range KDR
		// or WSH, and an unknown FEC_ORDER.
		for (String bad : new String[] { "1 AES_CM_128_HMAC_SHA1_80", "x AES_CM_128_HMAC_SHA1_80 inline:k",
				"1 AES_CM_128_HMAC_SHA1_80 inline", "1 AES_CM_128_HMAC_SHA1_80 inline:k|2^x",
				"1 AES_CM_128_HMAC_SHA1_80 inline:k|junk", "1 AES_CM_128_HMAC_SHA1_80 inline:k KDR=25",
				"1 AES_CM_128_HMAC_SHA1_80 inline:k WSH=10", "1 AES_CM_128_HMAC_SHA1_80 inline:k FEC_ORDER=X" }) {
			try {
				new CryptoAttr(bad);
				fail("accepted: " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
