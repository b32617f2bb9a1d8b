package com.oblezo.android.pico.gcm;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The data of one push message, read by key like the extras of a bundle.
 */
public class FCMMessage {

    private final Map<String, String> data;

    public FCMMessage(RemoteMessage remoteMessage) {
        this.data = new HashMap<String, String>(remoteMessage.getData());
    }

    /** @return the value under the key, or null */
    public String getString(String key) {
        return data.get(key);
    }

    @Override
    public String toString() {
        return "FCMMessage" + data;
    }
}
