/*
 * Carries the parameters sent with the distribution calls: the uid, the string at, three more
 * strings, two floats and a nested MobileDeviceInfo. It is serializable for the service calls, and
 * it also turns itself into JSON through Gson to meet the Jsonable interface.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.google.gson.Gson;
import com.rest.android.cmsclient.data.Jsonable;
import java.io.Serializable;

public class MobileDeviceRequestParams implements Jsonable, Serializable {

    private String uid;
    private String at;
    private String ct;
    private String mcc;
    private String mnc;
    /**
     * gpsn and gpst are primitive floats, so an unset value reads as 0.0 rather than null.
     */
    private float gpsn;
    private float gpst;
    private MobileDeviceInfo mdi;

    /**
     * The only constructor requires uid; every other field starts as null or 0.0 until its setter
     * runs.
     */
    public MobileDeviceRequestParams(String uid) {
        this.uid = uid;
    }

    @Override
    public String toJsonString() {
        // Builds a new Gson on every call. Gson serializes the non-transient fields by reflection,
        // including the nested mdi, and by default leaves out fields that are null.
        return new Gson().toJson(this);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public float getGpsn() {
        return gpsn;
    }

    public void setGpsn(float gpsn) {
        this.gpsn = gpsn;
    }

    public float getGpst() {
        return gpst;
    }

    public void setGpst(float gpst) {
        this.gpst = gpst;
    }

    public MobileDeviceInfo getMdi() {
        return mdi;
    }

    public void setMdi(MobileDeviceInfo mdi) {
        this.mdi = mdi;
    }

    @Override
    public String toString() {
        return "MobileDeviceRequestParams{" +
                "uid=" + uid +
                ", at=" + at +
                ", ct=" + ct +
                ", mcc=" + mcc +
                ", mnc=" + mnc +
                ", gpsn=" + gpsn +
                ", gpst=" + gpst +
                ", mdi=" + mdi +
                "}";
    }
}
