/*
 * Pairs the string l with a list of ContentPageDescription values as a serializable bean.
 * MobileDeviceRequestParamsWithUiInfo carries one, and the v5 UiInfo extends it without changes.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import java.io.Serializable;
import java.util.List;

public class BUiInfo implements Serializable {

    private String l;
    private List<ContentPageDescription> cp;

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public List<ContentPageDescription> getCp() {
        return cp;
    }

    public void setCp(List<ContentPageDescription> cp) {
        // Keeps the given list reference rather than a copy.
        this.cp = cp;
    }

    @Override
    public String toString() {
        return "BUiInfo{" +
                "l=" + l +
                ", cp=" + cp +
                "}";
    }
}
