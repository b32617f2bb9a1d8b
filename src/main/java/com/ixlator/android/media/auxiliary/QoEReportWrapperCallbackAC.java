/*
 * Single-method callback giving a channel's quality-of-experience rating as an int.
 */
package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.RegisterQoEReportWrapperCallback.
 */
public interface QoEReportWrapperCallbackAC {
	void onRatingAvailableNotifier(int channelId, int rating);
}
