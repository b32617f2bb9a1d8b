package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.registerEndOfFileWrapperCallback; channelId is -1 for a file played locally.
 */
public interface EndOfFileWrapperCallbackAC {
	void onEndOfFile(int channelId);
}
