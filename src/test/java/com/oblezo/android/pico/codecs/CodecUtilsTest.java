/*
 * Checks how a server codec entry from the login data is turned into an SDP description and into
 * the audio engine's codec form. It also checks the codec list that is offered when the login
 * carries no codecs. The first test builds entries with the entry helper and converts each one
 * both ways. The second test logs in through the CodecManagerTest helpers against a local UDP
 * socket, which serves as the SIP proxy. It then reads the codec list and the audio payload types
 * offered to that proxy, and always logs out.
 */
package com.oblezo.android.pico.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.codec.CodecManagerTest;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A server codec entry in its SDP and engine forms; the stand-alone list offered.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecUtilsTest {

	@Before
	public void setUp() {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), true);
	}

	/**
	 * Builds a codec entry the way login data delivers it, for the Wi-Fi network. The cdc text
	 * carries MIME and clock rate as "NAME/rate", and pr is the format parameters. The packet time
	 * is fixed at 20, so every entry built here reports pTime 20 in its engine form.
	 */
	private static CodecEntry entry(String cdc, int pt, String pr) {
		BCodec codec = new BCodec();
		codec.setCdc(cdc);
		codec.setPt(pt);
		codec.setPtm(20);
		codec.setPr(pr);
		CodecEntry entry = new CodecEntry();
		entry.setFromBCodec(codec, CodecEntry.NETWORK._WIFI);
		return entry;
	}

	@Test
	public void codecEntryGoesIntoSdpAndEngine() {
		CodecEntry pcmu = entry("PCMU/8000", 0, null);
		// PCMU/8000 on payload type 0 gives mime "PCMU", rate 8000, one channel and no crypto.
		SupportedCodec sdp = CodecUtils.toSupportedCodec(pcmu);
		assertEquals("PCMU", sdp.getMime());
		assertEquals(8000, sdp.getClockRate());
		assertEquals(0, sdp.getPreferredPt());
		assertEquals(1, sdp.getChannels());
		assertFalse(sdp.isCrypto());
		CodecAC engine = CodecUtils.toCodecAC(pcmu);
		assertEquals("PCMU", engine.name);
		assertEquals(0, engine.payloadType);
		assertEquals(8000, engine.clockRate);
		assertEquals(20, engine.pTime);

		// The pr text passes unchanged into the SDP fmtp and, below, into the engine form's fmtp.
		CodecEntry opus = entry("OPUS/48000", 96, "useinbandfec=1;maxplaybackrate=16000");
		// The SAVPF profile is what makes the SDP form report both AVPF feedback and crypto, with
		// two SRTP suites in the order asserted.
		opus.setProfile(CodecEntry.PROFILE.SAVPF);
		sdp = CodecUtils.toSupportedCodec(opus);
		assertEquals(2, sdp.getChannels());
		assertEquals("useinbandfec=1;maxplaybackrate=16000", sdp.getFmtp());
		assertTrue(sdp.isAvpf());
		assertTrue(sdp.isCrypto());
		assertArrayEquals(new CryptoAttr.Suite[] {CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_80, CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_32},
				opus.getSrtpCryptoSuites());
		assertEquals("useinbandfec=1;maxplaybackrate=16000", CodecUtils.toCodecAC(opus).fmtp);
	}

	@Test
	@Config(instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
	public void withoutCodecsFromTheCmsTheStandAloneListIsOffered() throws Exception {
		// Port 0 lets the system pick a free UDP port on loopback, so parallel runs do not
		// collide.
		DatagramSocket proxy = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			// The configuration is empty, so the login carries no codecs and the codec list falls
			// back to its stand-alone list.
			CodecManagerTest.login(new BSimplifiedBasicClientConfiguration(), proxy);
			assertEquals(4, CodecUtils.getCodecs().size());
			assertEquals("OPUS", CodecUtils.getCodecs().get(0).getMime());
			// The offer names five payload types while getCodecs reports four entries, so the
			// offer carries one type that is not in that list.
			assertEquals("96 0 8 9 101", CodecManagerTest.offeredAudio(proxy));
		} finally {
			// Runs even when an assertion fails, so the next test does not start with this login
			// still active.
			CodecManagerTest.logout(proxy);
		}
	}
}
