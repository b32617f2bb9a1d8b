/*
 * Describes the calling device as a serializable bean with eleven fields: three ints and eight
 * strings, among them imsi, imei and msisdn. MobileDeviceRequestParams holds one as mdi, so it
 * travels inside every request that carries params. It is also written into the JSON that
 * MobileDeviceRequestParams.toJsonString builds with Gson.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import java.io.Serializable;

public class MobileDeviceInfo implements Serializable {

    /**
     * The three int fields default to 0, so an unset value cannot be told apart from a real 0.
     */
    private int vmj;
    private int vmn;
    private int vpt;
    private String vbr;
    private String pi;
    /**
     * These identifier strings are stored exactly as given; the class neither checks nor
     * normalizes their format.
     */
    private String imsi;
    private String imei;
    private String uuid;
    private String msisdn;
    private String di;
    private String oi;

    public int getVmj() {
        return vmj;
    }

    public void setVmj(int vmj) {
        this.vmj = vmj;
    }

    public int getVmn() {
        return vmn;
    }

    public void setVmn(int vmn) {
        this.vmn = vmn;
    }

    public int getVpt() {
        return vpt;
    }

    public void setVpt(int vpt) {
        this.vpt = vpt;
    }

    public String getVbr() {
        return vbr;
    }

    public void setVbr(String vbr) {
        this.vbr = vbr;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getDi() {
        return di;
    }

    public void setDi(String di) {
        this.di = di;
    }

    public String getOi() {
        return oi;
    }

    public void setOi(String oi) {
        this.oi = oi;
    }

    @Override
    public String toString() {
        // Prints all eleven fields in declaration order, identifiers included, so any log of this
        // object contains them in full.
        return "MobileDeviceInfo{" +
                "vmj=" + vmj +
                ", vmn=" + vmn +
                ", vpt=" + vpt +
                ", vbr=" + vbr +
                ", pi=" + pi +
                ", imsi=" + imsi +
                ", imei=" + imei +
                ", uuid=" + uuid +
                ", msisdn=" + msisdn +
                ", di=" + di +
                ", oi=" + oi +
                "}";
    }
}
