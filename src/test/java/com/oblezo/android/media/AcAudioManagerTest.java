/*
 * Tests AcAudioManager on top of the audio engine, with ShadowAudioEngineAC and ShadowAudioIF
 * installed and that package instrumented so the shadows apply to its classes. Two listeners push
 * route changes and available-route lists into one bounded queue. Each step polls that queue with
 * a two-second timeout, so events must arrive in exactly the order asserted. setUp starts the
 * engine connection, and tearDown stops the waiting beep before stopping the connection.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The call screen's audio routes and the waiting beep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
public class AcAudioManagerTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, true);
		// A zero return means the engine connection started, and the rest of the test relies on it
		// running.
		assertEquals(0, AudioEngineConnection.start(app));
	}

	@After
	public void tearDown() {
		RingManager.stopIncomingCallBeeping();
		AudioEngineConnection.stop();
	}

	@Test
	public void routesFollowTheEngineAndBeepPlays() throws Exception {
		// Both listeners share this queue with capacity 20. offer drops events once the queue is
		// full instead of blocking the callback thread.
		final BlockingQueue<Object> changes = new ArrayBlockingQueue<Object>(20);
		AcAudioManager.CurrentAudioRouteChanged current = new AcAudioManager.CurrentAudioRouteChanged() {
			public void onCurrentAudioRouteChanged(AcAudioManager.AudioRoute route) {
				changes.offer(route);
			}
		};
		AcAudioManager.AvailableAudioRoutesChanged available = new AcAudioManager.AvailableAudioRoutesChanged() {
			public void onAvailableAudioRoutesChanged(List<AcAudioManager.AudioRoute> routes) {
				changes.offer(routes);
			}
		};
		AcAudioManager manager = AcAudioManager.getInstance();
		manager.registerCurrentAudioRouteChanged(current);
		manager.registerAvailableAudioRoutesChangedCallback(available);
		// Starting play-and-record makes the manager report its first current route, earpiece,
		// through the registered listener.
		assertEquals(0, AudioEngineAC.startPlayAndRecord());
		assertEquals(AcAudioManager.AudioRoute.EARPIECE, changes.poll(2, TimeUnit.SECONDS));

		manager.setAudioRoute(AcAudioManager.AudioRoute.SPEAKER);
		assertEquals(AcAudioManager.AudioRoute.SPEAKER, changes.poll(2, TimeUnit.SECONDS));
		// Choosing the speaker sets the out-of-call speaker state, and choosing the earpiece again
		// clears it.
		assertTrue(manager.getOutOfCallSpeakerState());
		manager.setAudioRoute(AcAudioManager.AudioRoute.EARPIECE);
		assertEquals(AcAudioManager.AudioRoute.EARPIECE, changes.poll(2, TimeUnit.SECONDS));
		assertFalse(manager.getOutOfCallSpeakerState());

		// a headset connects
		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// A connected-headset broadcast adds Bluetooth after earpiece and speaker in the available
		// list. The main looper is idled so the receiver runs before the queue is polled.
		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(AcAudioManager.AudioRoute.EARPIECE, AcAudioManager.AudioRoute.SPEAKER, AcAudioManager.AudioRoute.BLUETOOTH),
				changes.poll(2, TimeUnit.SECONDS));

		// After both listeners are removed, a further route change must add nothing. The 200 ms
		// sleep gives any late callback time to land before the queue is checked for emptiness.
		manager.unregisterCurrentAudioRouteChanged(current);
		manager.unregisterAvailableAudioRoutesChangedCallback(available);
		manager.setAudioRoute(AcAudioManager.AudioRoute.SPEAKER);
		Thread.sleep(200);
		assertTrue(changes.isEmpty());

		// An empty wait_call.wav is written to the files directory, and any media source is given
		// a 1000 ms duration, so the beep's player can prepare. Its state is then read through
		// RingManager's playing flag.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		new FileOutputStream(new File(app.getFilesDir(), "wait_call.wav")).close();
		manager.startIncomingCallBeeping();
		assertTrue(RingManager.isPlayingAudioFile());
	}
}
