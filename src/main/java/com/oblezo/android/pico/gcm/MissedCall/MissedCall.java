package com.oblezo.android.pico.gcm.MissedCall;

import java.io.Serializable;

/**
 * A call missed while the app could not ring, as the server lists it; sent in the missed-call
 * broadcast to be written into the call log.
 */
public class MissedCall implements Serializable {

    private final String callerID;
    private final String callerName;
    private final long callTime;
    private final String callID;
    private final String replacesID;

    public MissedCall(String callerId, String callerName, long gmtTime, String callId, String replaces) {
        this.callerID = callerId;
        this.callerName = callerName;
        this.callTime = gmtTime;
        this.callID = callId;
        this.replacesID = replaces;
    }

    public String getCallerID() {
        return callerID;
    }

    public String getCallerName() {
        return callerName;
    }

    public long getCallTime() {
        return callTime;
    }

    public String getCallID() {
        return callID;
    }

    public String getReplacesID() {
        return replacesID;
    }
}
