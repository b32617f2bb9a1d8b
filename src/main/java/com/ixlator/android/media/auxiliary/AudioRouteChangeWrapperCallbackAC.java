package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.registerAudioRouteChangeWrapperCallback; route is an audioRouteState value.
 */
public interface AudioRouteChangeWrapperCallbackAC {
	void audioRouteChangeNotifier(int route);
}
