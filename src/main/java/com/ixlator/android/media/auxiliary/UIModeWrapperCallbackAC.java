package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.RegisterUIModeWrapperCallback; mode is 1 in foreground, 0 in background.
 */
public interface UIModeWrapperCallbackAC {
	void uiModeNotifier(int mode);
}
