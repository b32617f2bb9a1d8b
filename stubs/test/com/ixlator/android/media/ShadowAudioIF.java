// Stand-in for AudioIF's native half (ACMVE engine library): Robolectric shadow relaying to ShadowAudioEngineAC.
package com.ixlator.android.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native half of AudioIF (part of the ACMVE engine library), as a Robolectric
 * shadow: it hands AudioIF's notifications to the engine stand-in, ShadowAudioEngineAC, which
 * relays them to the registered callbacks.
 */
@Implements(AudioIF.class)
public class ShadowAudioIF {

	@Implementation
	protected static void AudioRouteChangeOS(int route) {
		ShadowAudioEngineAC.routeChanged(route);
	}

	@Implementation
	protected static int SetFakeMicMode(int mode) {
		return 0;
	}

	@Implementation
	protected static void BluetoothListenerOS(int val) {
		ShadowAudioEngineAC.bluetooth(val);
	}

	@Implementation
	protected static void InterruptionListenerOS(int val) {
		ShadowAudioEngineAC.interruption(val);
	}

	@Implementation
	protected static void uiModeDetectOS(int val) {
		ShadowAudioEngineAC.uiMode(val);
	}
}
