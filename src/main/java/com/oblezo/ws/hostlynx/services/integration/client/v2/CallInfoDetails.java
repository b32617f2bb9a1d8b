/*
 * Describes one call entry as a serializable bean: caller, call id, a GMT time and a replaces
 * value. CallInfoResultWrapper holds a list of them.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

public class CallInfoDetails implements Serializable {

    private String caller;
    private String callId;
    /**
     * gmtTime is a primitive long, so an unset value reads as 0, and the class does not fix its
     * unit.
     */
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

    @Override
    public String toString() {
        return "CallInfoDetails{" +
                "caller=" + caller +
                ", callId=" + callId +
                ", gmtTime=" + gmtTime +
                ", replaces=" + replaces +
                "}";
    }
}
