package com.ixlator.android.media.acnlpauxiliary;

/**
 * Receives the events of the ACNLP engine (see the ACNLP_EVENT_* ids of AcNlpApi): the event id,
 * its status (0, an error code, or the ACNLP_WARNING_* bits) and the event's JSON, if any.
 */
public interface AcNlpCallbackEventReport {

    void eventReport(int event, int status, String json);
}
