package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.rest.android.cmsclient.data.Jsonable;

/**
 * The device description sent with signup, login and keep-alive. The device id is the prefix
 * followed by the IMSI, or the prefix alone when the IMSI is ignored or can't be read.
 */
public class MobileDeviceParams implements Jsonable {

    private final String language;
    private final int appVersionName;
    private final int appVersionCode;
    private final int osVersionCode;
    private final String vendor;
    private final String model;
    private final String udid;
    private final String deviceId;

    public MobileDeviceParams(Context context, String xx_yy, int appVersionName, int appVersionCode, int osVersionCode,
                              String vendor, String model, String udid, boolean ignoreImsi, String devicePrefix) {
        this.language = xx_yy;
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
        this.osVersionCode = osVersionCode;
        this.vendor = vendor;
        this.model = model;
        this.udid = udid;
        String imsi = null;
        if (!ignoreImsi) {
            try {
                imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            } catch (Throwable e) {
                imsi = null;
            }
        }
        this.deviceId = devicePrefix + (imsi == null ? "" : imsi);
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
