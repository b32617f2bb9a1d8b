package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.registerBrokenConnectionWrapperCallback; called when no RTP arrives on a channel within the BrokenConnectionParamsAC timeout.
 */
public interface BrokenConnectionWrapperCallbackAC {
	void onBrokenConnection(int channelId);
}
