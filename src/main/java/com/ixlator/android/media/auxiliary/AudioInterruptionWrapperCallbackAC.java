package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.registerAudioInterruptionWrapperCallback; state is an audioInterruptionState value.
 */
public interface AudioInterruptionWrapperCallbackAC {
	void audioInterruptionNotifier(int state);
}
