/*
 * Drives RingManager under Robolectric against the framework AudioManager. Each test starts a
 * sound, checks the ringing and playing flags and the speaker, volume and ringer state, then stops
 * it. tearDown stops both the outgoing ringback and the media-player ringing, so no test leaves a
 * player running into the next one. In setUp the media-info provider gives every data source a
 * 1000 ms clip with no preparation delay, so shadow players can prepare.
 */
package com.oblezo.android.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * Ringback, waiting beep and message sound, and the ringer mode that stops them.
 */
@RunWith(RobolectricTestRunner.class)
public class RingManagerTest {

	private Application app;
	private AudioManager am;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, true);
		am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		// Both stops run after every test, including tests that never started that sound, so each
		// stop must cope with having nothing to stop.
		RingManager.stopOutgoingCallRinging(null);
		RingManager.stopRingingMP();
	}

	@Test
	public void ringbackPlaysOnTheSpeakerUntilStopped() {
		RingManager.startOutgoingCallRinging("call-1", true);
		assertTrue(RingManager.isRinging());
		assertTrue(RingManager.isPlayingAudioFile());
		assertTrue(am.isSpeakerphoneOn());
		RingManager.stopOutgoingCallRinging("call-1");
		assertFalse(RingManager.isRinging());
		assertFalse(RingManager.isPlayingAudioFile());
		assertFalse(am.isSpeakerphoneOn());
		// Once the ringback stops, the voice-call stream is expected to sit at its maximum volume.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void silentRingerOrMissingFilePlaysNothing() {
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// In silent mode both ringing and vibration read as disabled, and the message sound then
		// does not start.
		assertEquals(RingManager.DeviceRingState.RING_DISABLED, RingManager.getDeviceRingState(app));
		assertEquals(RingManager.DeviceVibrateState.VIBRATE_DISABLED, RingManager.getDeviceVibrateState(app));
		RingManager.startPlayingIncomingMessageSound();
		assertFalse(RingManager.isPlayingAudioFile());

		// Vibrate mode alone makes the vibrate state read enabled. The message sound is then tried
		// again in normal mode, where it plays.
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(RingManager.DeviceVibrateState.VIBRATE_ENABLED, RingManager.getDeviceVibrateState(app));
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		RingManager.startPlayingIncomingMessageSound();
		assertTrue(RingManager.isPlayingAudioFile());
		RingManager.stopRingingMP();

		// the app installed its sounds at its start; one gone plays nothing
		assertTrue(new File(app.getFilesDir(), "poor_call_quality.wav").delete());
		RingManager.startRingingMP("poor_call_quality.wav", false);
		// The delete above returned true, so the file existed. With it gone, startRingingMP must
		// start no player and must not throw.
		assertFalse(RingManager.isPlayingAudioFile());
	}
}
