/*
 * Pairs a MobileDeviceRequestParams with a user name as a serializable bean. It can be built empty
 * and filled through setters, or built whole through the two-argument constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import java.io.Serializable;

public class CallInfoRequestParams implements Serializable {

    private MobileDeviceRequestParams mobileDeviceRequestParams;
    private String userName;

    /**
     * Leaves both fields null until the setters run.
     */
    public CallInfoRequestParams() {
    }

    public CallInfoRequestParams(MobileDeviceRequestParams mobileDeviceRequestParams, String userName) {
        this.mobileDeviceRequestParams = mobileDeviceRequestParams;
        this.userName = userName;
    }

    public MobileDeviceRequestParams getMobileDeviceRequestParams() {
        return mobileDeviceRequestParams;
    }

    public void setMobileDeviceRequestParams(MobileDeviceRequestParams mobileDeviceRequestParams) {
        this.mobileDeviceRequestParams = mobileDeviceRequestParams;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Prints the nested params through their own toString, which in turn lists every device
        // field.
        return "CallInfoRequestParams{" +
                "mobileDeviceRequestParams=" + mobileDeviceRequestParams +
                ", userName=" + userName +
                "}";
    }
}
