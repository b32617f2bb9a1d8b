package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiGetPopupResponse implements Serializable {

    private String popupId;
    private String text;
    private String url;

    public String getPopupId() {
        return popupId;
    }

    public void setPopupId(String popupId) {
        this.popupId = popupId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
