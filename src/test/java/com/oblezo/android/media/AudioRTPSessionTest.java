/*
 * Runs an audio RTP session on the audio engine under Robolectric shadows. A plain UDP socket on
 * loopback plays the remote peer. setUp starts the engine and tearDown stops it, so every session
 * in a test is created while the engine runs. The peer socket receives the session's outgoing
 * packets, which the tests read byte by byte, echo back to raise quality reports, or watch for
 * silence after hold and stop. The QoS and not-active listeners are registered through static
 * methods and unregistered in finally blocks, so a failed assertion does not leave them
 * registered.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.oblezo.android.media.service.IQosCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A call's audio channel on the engine, against an RTP peer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
public class AudioRTPSessionTest {

	// The remote end of the call. Its real port, read with getLocalPort, is handed to each session
	// as the destination.
	private DatagramSocket peer;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the operating system pick a free port on 127.0.0.1.
		peer = new DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
		// The 2 s timeout makes a missing packet throw SocketTimeoutException instead of hanging
		// the test. silentFor changes this timeout and then restores it.
		peer.setSoTimeout(2000);
		// The engine must start with result 0. The last test shows that building a session with no
		// engine running throws IllegalStateException.
		assertEquals(0, AudioEngineConnection.start(app));
	}

	@After
	public void tearDown() {
		// This runs even after a test has stopped the engine itself, as the last test does, so
		// stop is called twice in that case.
		AudioEngineConnection.stop();
		peer.close();
	}

	// One PCMU codec at 8000 Hz with 20 ms packets gives 8000 × 0.020 = 160 one-byte samples per
	// packet. That is the 160 checked after the 12-byte RTP header. The list is returned as a
	// mutable ArrayList.
	private static List<CodecAC> pcmu() {
		CodecAC c = new CodecAC();
		c.name = "PCMU";
		c.payloadType = 0;
		c.clockRate = 8000;
		c.pTime = 20;
		return new ArrayList<CodecAC>(Arrays.asList(c));
	}

	private AudioRTPSession startSession(int brokenTimeoutMs) {
		AudioRTPSession s = new AudioRTPSession(new AddressAC("127.0.0.1", 0));
		// start must return 0. The broken-connection timeout is passed straight through: 1500 in
		// the test that waits for the not-active callback, 0 elsewhere.
		assertEquals(0, s.start(new AddressAC("127.0.0.1", peer.getLocalPort()), pcmu(), brokenTimeoutMs));
		return s;
	}

	private DatagramPacket receive() throws Exception {
		// A 1500-byte buffer is far larger than the 172-byte voice packets expected here.
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		peer.receive(p);
		return p;
	}

	// Returns true when no packet arrives within ms, and false as soon as one arrives after the
	// first 100 ms. Packets that come during those 100 ms are read and ignored, since they may
	// have been sent before hold or stop took effect. If even the draining receive times out, the
	// method returns true at once.
	private boolean silentFor(int ms) throws Exception {
		peer.setSoTimeout(ms);
		try {
			// packets already on the way are let through first
			long end = System.currentTimeMillis() + 100;
			while (System.currentTimeMillis() < end) {
				receive();
			}
			receive();
			return false;
		} catch (SocketTimeoutException e) {
			return true;
		} finally {
			// Restores the 2 s limit so that later receive calls do not keep the short timeout.
			peer.setSoTimeout(2000);
		}
	}

	@Test
	public void voiceChannelSetUpStartHoldDtmfStop() throws Exception {
		AudioRTPSession session = startSession(0);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting a session switches the audio mode to in-communication. Stopping it, checked
		// below, returns the mode to MODE_NORMAL.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

		DatagramPacket rtp = receive();
		// A 12-byte RTP header plus 160 PCMU bytes, for 20 ms of audio.
		assertEquals(12 + 160, rtp.getLength());
		// 0x80 in the first byte means RTP version 2 with no padding, no extension and no CSRCs.
		assertEquals(0x80, rtp.getData()[0] & 0xff);
		// The 0x7f mask drops the marker bit and leaves the payload type, which is 0 for PCMU.
		assertEquals(0, rtp.getData()[1] & 0x7f);

		assertEquals(0, session.hold(true));
		assertTrue(silentFor(300));
		assertEquals(0, session.hold(false));
		// After the hold ends, packets must flow again; receive throws if none arrive within 2 s.
		receive();

		// DTMF goes out as telephone-event packets with payload type 101, mixed in with voice
		// packets. The loop skips voice packets until one of these arrives. Its first payload
		// byte, at offset 12, is the event number, here digit 5.
		assertEquals(0, session.sendDtmf(5));
		DatagramPacket p;
		do {
			p = receive();
		} while ((p.getData()[1] & 0x7f) != 101);
		assertEquals(5, p.getData()[12]);

		assertEquals(0, session.stop());
		// After stop the peer hears nothing, yet the engine service stays up with a positive
		// maximum volume until tearDown stops it.
		assertTrue(silentFor(300));
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		assertNotNull(AudioEngineConnection.getService());
		assertTrue(AudioEngineConnection.getService().getMaxVolume() > 0);
	}

	@Test
	public void callQualityAndBrokenConnectionReachTheirListeners() throws Exception {
		// offer returns false on a full queue, so past 100 stored reports the callback drops
		// reports instead of blocking.
		final BlockingQueue<int[]> reports = new ArrayBlockingQueue<int[]>(100);
		IQosCallback qos = new IQosCallback.Stub() {
			@Override
			public void QoSReportWrapperCallback(int reportId, int qosStatus, int qosScore) {
				// Each report is stored as {reportId, qosStatus, qosScore} for the checks below.
				reports.offer(new int[] {reportId, qosStatus, qosScore});
			}
		};
		final BlockingQueue<Integer> broken = new ArrayBlockingQueue<Integer>(10);
		AudioEngineConnection.ChannelNotActiveCallback notActive = new AudioEngineConnection.ChannelNotActiveCallback() {
			@Override
			public void channelNotActive(int sessionType) {
				broken.offer(sessionType);
			}
		};
		AudioRTPSession.registerChannelQualityOfServiceCallback(qos);
		AudioEngineConnection.registerChannelNotActiveCallback(notActive);
		try {
			// With a 1500 ms broken timeout, the not-active callback is expected within the 6 s
			// poll once the echo stops.
			AudioRTPSession session = startSession(1500);
			// the peer echoes the call's RTP for a while, then goes quiet
			long end = System.currentTimeMillis() + 2500;
			while (System.currentTimeMillis() < end) {
				DatagramPacket p = receive();
				peer.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
			}
			int[] r;
			// Reports with status -1 are skipped. The first report with any other status must
			// carry this session's channel id and a status of at least 3.
			do {
				r = reports.poll(3, TimeUnit.SECONDS);
				assertNotNull("no QoS report", r);
			} while (r[1] == -1);
			assertEquals(session.getChannelId(), r[0]);
			assertTrue("status " + r[1], r[1] >= 3);

			// The not-active callback's argument must equal the session's channel id.
			Integer ch = broken.poll(6, TimeUnit.SECONDS);
			assertEquals(Integer.valueOf(session.getChannelId()), ch);
			session.stop();
		} finally {
			AudioRTPSession.unregisterChannelQualityOfServiceCallback(qos);
			AudioEngineConnection.unregisterChannelNotActiveCallback(notActive);
		}
	}

	@Test
	public void failingListenerIsDroppedAndChannelErrorsAreReported() throws Exception {
		final BlockingQueue<Integer> good = new ArrayBlockingQueue<Integer>(100);
		// This listener throws RemoteException on every report. It is registered before the
		// working listener.
		IQosCallback dead = new IQosCallback.Stub() {
			@Override
			public void QoSReportWrapperCallback(int reportId, int qosStatus, int qosScore) throws android.os.RemoteException {
				throw new android.os.RemoteException("gone");
			}
		};
		IQosCallback alive = new IQosCallback.Stub() {
			@Override
			public void QoSReportWrapperCallback(int reportId, int qosStatus, int qosScore) {
				good.offer(reportId);
			}
		};
		AudioRTPSession.registerChannelQualityOfServiceCallback(dead);
		AudioRTPSession.registerChannelQualityOfServiceCallback(alive);
		try {
			AudioRTPSession session = startSession(0);
			// Two reports must reach the working listener, so delivery goes on past the listener
			// that throws.
			assertNotNull(good.poll(3, TimeUnit.SECONDS));
			assertNotNull(good.poll(3, TimeUnit.SECONDS));
			session.stop();
		} finally {
			AudioRTPSession.unregisterChannelQualityOfServiceCallback(alive);
			AudioRTPSession.unregisterChannelQualityOfServiceCallback(dead);
		}

		AudioRTPSession noCodec = new AudioRTPSession(new AddressAC("127.0.0.1", 0));
		// An empty codec list makes start return 12 instead of 0.
		assertEquals(12, noCodec.start(new AddressAC("127.0.0.1", peer.getLocalPort()), new ArrayList<CodecAC>(), 0));
		noCodec.stop();

		// With the engine stopped, getService returns null, and building a session throws
		// IllegalStateException with exactly this message.
		AudioEngineConnection.stop();
		assertNull(AudioEngineConnection.getService());
		try {
			new AudioRTPSession(new AddressAC("127.0.0.1", 0));
			fail("a channel without the engine");
		} catch (IllegalStateException e) {
			assertEquals("Voice Engine Not Initialized", e.getMessage());
		}
	}
}
