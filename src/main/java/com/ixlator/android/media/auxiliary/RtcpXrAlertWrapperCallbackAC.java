/*
 * Single-method callback giving an RTCP XR alert code for a channel.
 */
package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.RegisterRtcpXrAlertWrapperCallback.
 */
public interface RtcpXrAlertWrapperCallbackAC {
	void onRtcpXrAlert(int channelId, int alert);
}
