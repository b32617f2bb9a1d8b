package com.oblezo.android.notification;

/**
 * A message from the operator (header, text, an optional page to open) shown in the status bar.
 */
public class CommercialMessageObject {

    public enum CommercialMessageType {
        OTHER
    }

    private final CommercialMessageType type;
    private final String title;
    private final String msg;
    private final String url;

    public CommercialMessageObject(CommercialMessageType type, String title, String msg, String url) {
        this.type = type;
        this.title = title;
        this.msg = msg;
        this.url = url;
    }

    public CommercialMessageType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }
}
