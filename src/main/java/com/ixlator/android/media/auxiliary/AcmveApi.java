package com.ixlator.android.media.auxiliary;

import com.ixlator.android.media.AudioEngineAC;

/**
 * Static entry points of the engine for the app's screens; each hands on to AudioEngineAC.
 */
public class AcmveApi {

	public static int setAudioRoute(EnumsAC.audioRouteState audioRouteToSet) {
		return AudioEngineAC.setAudioRoute(audioRouteToSet);
	}
}
