/*
 * Single-method callback that hands over a channel's RTCP XR report as text.
 */
package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.RegisterRtcpXrReportWrapperCallback.
 */
public interface RtcpXrReportWrapperCallbackAC {
	void ReportReady(int channelId, String report);
}
