package com.oblezo.android.pico.c2dm;

import android.content.Context;

import com.oblezo.android.engine.AppLifecycleTracker;
import com.oblezo.android.pico.gcm.FCMMessage;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.mvutil.Log;

/**
 * Hands a received push message on: a missed-call push (it names the call, "callId") to the
 * missed-call sync, any other to the CMPNS handler, which reads the JSON message under
 * {@link #MESSAGE_KEY}.
 */
public class PushHandler {

    private static final String TAG = "PushHandler";
    /** Data key of the CMPNS message JSON ({"type", "body", "messageId", "attributes"}). */
    public static final String MESSAGE_KEY = "message";
    private static final String MISSED_CALL_KEY = "callId";

    public static void start(Context context, FCMMessage message) {
        Log.d(TAG, "push: " + message);
        if (message.getString(MISSED_CALL_KEY) != null) {
            MissedCalls.startSyncMissedCalls(context, true, message);
            return;
        }
        CmpnsMessageHandler.handleCmpnsMessage(
                CmpnsMessageHandler.getCmpnsMessage(message.getString(MESSAGE_KEY)),
                AppLifecycleTracker.foreground);
    }
}
