/*
 * Popup reply read by CmmsManager.getPopup. It has no constructor or setters, so Gson fills
 * popupId, text and url from the JSON keys of the same names, and a missing key leaves its field
 * null.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiGetPopupResponse implements Serializable {

    private String popupId;
    private String text;
    private String url;

    public String getPopupId() {
        return popupId;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "CmmsApiGetPopupResponse{" +
                "popupId=" + popupId +
                ", text=" + text +
                ", url=" + url +
                "}";
    }
}
