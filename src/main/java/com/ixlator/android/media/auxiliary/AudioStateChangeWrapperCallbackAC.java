/*
 * Single-method callback carrying an audio state change as an int code.
 */
package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.registerAudioStateChangeWrapperCallback.
 */
public interface AudioStateChangeWrapperCallbackAC {
	void audioStateChangeNotifier(int state);
}
