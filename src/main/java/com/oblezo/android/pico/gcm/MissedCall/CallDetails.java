package com.oblezo.android.pico.gcm.MissedCall;

/**
 * One entry of the server's call info (caller, call id, GMT time in ms, the call it replaces).
 */
public class CallDetails {

    private String caller;
    private String callId;
    private long gmtTime;
    private String replaces;

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public long getGmtTime() {
        return gmtTime;
    }

    public void setGmtTime(long gmtTime) {
        this.gmtTime = gmtTime;
    }

    public String getReplaces() {
        return replaces;
    }

    public void setReplaces(String replaces) {
        this.replaces = replaces;
    }
}
