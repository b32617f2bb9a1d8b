package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.registerAudioRoutesWrapperCallback; told when a Bluetooth route comes or goes.
 */
public interface AudioRoutesWrapperCallbackAC {
	void onAudioRoutes(boolean bluetoothAvailable, String bluetoothName);
}
