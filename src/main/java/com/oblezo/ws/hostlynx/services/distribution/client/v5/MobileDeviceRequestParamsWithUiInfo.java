/*
 * Wraps a MobileDeviceRequestParams together with a BUiInfo and its own string at, for
 * combinedLoginWithUiInfo in the v4 and v5 services.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import java.io.Serializable;

public class MobileDeviceRequestParamsWithUiInfo implements Serializable {

    private MobileDeviceRequestParams mdrp;
    private BUiInfo ui;
    /**
     * This at is separate from the at inside mdrp. Nothing here keeps the two equal, so setting
     * one leaves the other unchanged.
     */
    private String at;

    public MobileDeviceRequestParams getMdrp() {
        return mdrp;
    }

    public void setMdrp(MobileDeviceRequestParams mdrp) {
        this.mdrp = mdrp;
    }

    public BUiInfo getUi() {
        return ui;
    }

    public void setUi(BUiInfo ui) {
        this.ui = ui;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    @Override
    public String toString() {
        return "MobileDeviceRequestParamsWithUiInfo{" +
                "mdrp=" + mdrp +
                ", ui=" + ui +
                ", at=" + at +
                "}";
    }
}
