/*
 * Stores the settings as a plain bean that, unlike the distribution types, does not implement
 * Serializable. Two fields, qosIntervalSec and packetLossLevels, have a setter but no getter, so
 * code outside this class can write them but cannot read them back through it.
 */
package com.oblezo.ws.manager.AttributeObjects;

/**
 * Call-quality and handover settings the server hands out as login attributes.
 */
public class CallQualitySettings {

    /**
     * Unlike the other fields this is a Boolean, so it stays null when never set and
     * isEnableCallQualitySettings can return null. Unboxing that null into a boolean throws
     * NullPointerException.
     */
    private Boolean enableCallQualitySettings;
    private int qosIntervalSec;
    private int treshold;
    private int messageIntervalSec;
    /**
     * Keeps the array reference passed in, so later writes to that array change these settings.
     */
    private int[] packetLossLevels;
    private int callHandoverRetries;
    private int callHandoverThreshold;
    /**
     * The seven int fields all read 0 until set.
     */
    private int callHandoverResetNr;

    public Boolean isEnableCallQualitySettings() {
        return enableCallQualitySettings;
    }

    public void setEnableCallQualitySettings(Boolean enableCallQualitySettings) {
        this.enableCallQualitySettings = enableCallQualitySettings;
    }

    public void setQosIntervalSec(int qosIntervalSec) {
        this.qosIntervalSec = qosIntervalSec;
    }

    public int getTreshold() {
        return treshold;
    }

    public void setTreshold(int treshold) {
        this.treshold = treshold;
    }

    public int getMessageIntervalSec() {
        return messageIntervalSec;
    }

    public void setMessageIntervalSec(int messageIntervalSec) {
        this.messageIntervalSec = messageIntervalSec;
    }

    public void setPacketLossLevels(int[] packetLossLevels) {
        this.packetLossLevels = packetLossLevels;
    }

    public int getCallHandoverRetries() {
        return callHandoverRetries;
    }

    public void setCallHandoverRetries(int callHandoverRetries) {
        this.callHandoverRetries = callHandoverRetries;
    }

    public int getCallHandoverThreshold() {
        return callHandoverThreshold;
    }

    public void setCallHandoverThreshold(int callHandoverThreshold) {
        this.callHandoverThreshold = callHandoverThreshold;
    }

    public int getCallHandoverResetNr() {
        return callHandoverResetNr;
    }

    public void setCallHandoverResetNr(int callHandoverResetNr) {
        this.callHandoverResetNr = callHandoverResetNr;
    }
}
