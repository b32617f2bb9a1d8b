/*
 * Tests AudioEngineAC directly under Robolectric with its shadows in three areas. The first is the
 * device audio path, with route, interruption and UI-mode callbacks. The second is the capability
 * probe, along with the preferred rates kept in the stored-data file. The third covers file
 * playback, tones and microphone recording. Each test calls init itself, and tearDown terminates
 * the engine.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.ixlator.android.media.ACInteger;
import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.ixlator.android.media.auxiliary.AudioInterruptionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EndOfFileWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.UIModeWrapperCallbackAC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device audio path, the capability probe and stored engine data, files, tones, recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
public class AudioEngineTest {

	private Application app;
	private AudioManager am;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	@After
	public void tearDown() {
		AudioEngineAC.terminate();
	}

	// Sends a phone-state broadcast and idles the main looper, so the engine's receiver handles it
	// before the caller polls for events.
	private void phoneState(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void devicePathRoutesInterruptionsAndForeground() throws Exception {
		// All three callbacks offer tagged strings to this one queue. The asserted sequence is
		// therefore the order in which route, interruption and UI events reach it.
		final BlockingQueue<String> events = new ArrayBlockingQueue<String>(50);
		assertEquals(0, AudioEngineAC.init(app));
		AudioEngineAC.registerAudioRouteChangeWrapperCallback(new AudioRouteChangeWrapperCallbackAC() {
			public void audioRouteChangeNotifier(int route) {
				events.offer("route:" + route);
			}
		});
		AudioEngineAC.registerAudioInterruptionWrapperCallback(new AudioInterruptionWrapperCallbackAC() {
			public void audioInterruptionNotifier(int state) {
				events.offer("interruption:" + state);
			}
		});
		AudioEngineAC.RegisterUIModeWrapperCallback(new UIModeWrapperCallbackAC() {
			public void uiModeNotifier(int mode) {
				events.offer("ui:" + mode);
			}
		});

		// Starting play-and-record puts the device in communication mode and requests audio focus.
		// The first route event is 0, reported before the loudspeaker is turned on.
		assertEquals(0, AudioEngineAC.startPlayAndRecord());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
		assertNotNull(shadowOf(am).getLastAudioFocusRequest());
		assertEquals("route:0", events.poll(2, TimeUnit.SECONDS));

		assertEquals(0, AudioEngineAC.setLoudspeaker(true));
		assertTrue(am.isSpeakerphoneOn());
		assertEquals("route:1", events.poll(2, TimeUnit.SECONDS));
		// The route can also be read back through an ACInteger out-parameter. It is 1 here while
		// the loudspeaker is on.
		ACInteger route = new ACInteger();
		AudioEngineAC.getAudioRoute(route);
		assertEquals(1, route.getValue());

		// a GSM call takes the audio and gives it back
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		// Ringing raises the interruption first, then drops the route to 0 and returns the mode to
		// normal. Going idle reverses all three and restores route 1, the loudspeaker chosen
		// earlier.
		assertEquals("interruption:" + EnumsAC.audioInterruptionState.AUDIO_INTERRUPTION_ON.getValue(), events.poll(2, TimeUnit.SECONDS));
		assertEquals("route:0", events.poll(2, TimeUnit.SECONDS));
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals("interruption:" + EnumsAC.audioInterruptionState.AUDIO_INTERRUPTION_OFF.getValue(), events.poll(2, TimeUnit.SECONDS));
		assertEquals("route:1", events.poll(2, TimeUnit.SECONDS));
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

		// A resumed activity reports UI mode 1. After the pause, the looper is advanced by one
		// second before UI mode 0 is expected.
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		assertEquals("ui:1", events.poll(2, TimeUnit.SECONDS));
		activity.pause();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("ui:0", events.poll(2, TimeUnit.SECONDS));

		// Stopping play-and-record returns the device to normal mode.
		assertEquals(0, AudioEngineAC.stopPlayAndRecord());
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
	}

	@Test
	public void capabilityProbeIsStoredWithTheEngineData() {
		assertEquals(0, AudioEngineAC.init(app));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_PRO, true);
		// With both the low-latency and pro-audio features present, the probe returns 3.
		assertEquals(3, AudioEngineAC.fastPathSupport());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, false);

		// Called with rate 0, configuring fills the first two favourites with a probed 48000. A
		// non-zero rate such as 16000 then replaces the first entry.
		assertEquals(0, AudioEngineAC.configureDeviceAudioFavoriteParams(1, 0));
		int[] probed = ShadowAudioEngineAC.favourites.clone();
		assertEquals(48000, probed[0]);
		assertEquals(48000, probed[1]);
		assertEquals(0, AudioEngineAC.configureDeviceAudioFavoriteParams(1, 16000));
		assertEquals(16000, ShadowAudioEngineAC.favourites[0]);

		// Terminating writes the stored data, which the test expects to be exactly 16 bytes in the
		// file named by AcmveStoredDataFileName.
		assertEquals(0, AudioEngineAC.terminate());
		assertTrue(new File(app.getFilesDir(), AudioEngineAC.AcmveStoredDataFileName).length() == 16);
		// The shadow's array is cleared before init runs again, so a first entry of 16000 can only
		// come from the stored file. A later call with first argument 0 and rate 8000 leaves that
		// entry at 16000.
		ShadowAudioEngineAC.favourites = null;
		assertEquals(0, AudioEngineAC.init(app));
		assertEquals(16000, ShadowAudioEngineAC.favourites[0]);
		assertEquals(0, AudioEngineAC.configureDeviceAudioFavoriteParams(0, 8000));
		assertEquals(16000, ShadowAudioEngineAC.favourites[0]);
	}

	@Test
	public void filePlayToneAndMicrophoneRecording() throws Exception {
		assertEquals(0, AudioEngineAC.init(app));
		final BlockingQueue<Integer> ends = new ArrayBlockingQueue<Integer>(5);
		AudioEngineAC.registerEndOfFileWrapperCallback(new EndOfFileWrapperCallbackAC() {
			public void onEndOfFile(int channelId) {
				ends.offer(channelId);
			}
		});
		File beep = new File(app.getFilesDir(), "beep_ok.raw");
		FileOutputStream out = new FileOutputStream(beep);
		out.write(new byte[32000 * 2 / 5]); // 200 ms at 32 kHz, 16 bit
		out.close();
		// The 200 ms file of silence must finish within three seconds, and its end-of-file
		// callback reports channel id -1.
		assertEquals(0, AudioEngineAC.playFile(beep.getPath(), EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1));
		assertEquals(Integer.valueOf(-1), ends.poll(3, TimeUnit.SECONDS));
		// A path that does not exist fails, and its code maps to the playback manager error text.
		assertEquals("Playback Manager Error", AudioEngineAC.ErrorCodeToString(
				AudioEngineAC.playFile(beep.getPath() + ".missing", EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 0)));

		// Tone 1 for 100 plays successfully, while tone 16 is rejected with the invalid-parameters
		// error.
		assertEquals(0, AudioEngineAC.playTone(1, 100));
		assertEquals("Invalid Parameters", AudioEngineAC.ErrorCodeToString(AudioEngineAC.playTone(16, 100)));

		File rec = new File(app.getFilesDir(), "mic.raw");
		// Recording runs for about 300 ms before it is stopped, and the target file must then hold
		// at least one byte.
		assertEquals(0, AudioEngineAC.startRecordingMicrophone(rec.getPath(), EnumsAC.FileType.PCM_32k_16bit, 0, 10000));
		Thread.sleep(300);
		assertEquals(0, AudioEngineAC.stopRecordingMicrophone());
		assertTrue(rec.length() > 0);
	}
}
