package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.RegisterQoSReportWrapperCallback; qosStatus -1 means no value yet.
 */
public interface QoSReportWrapperCallbackAC {
	void onQoSReport(int reportId, int qosStatus, int qosScore);
}
