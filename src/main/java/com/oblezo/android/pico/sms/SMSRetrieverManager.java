/*
 * All state is static and shared by every screen: one receiver, the code field and the callback.
 * setLayout picks the target field. addSmsBroadcastReceiver drops any earlier receiver, starts
 * Play services' retriever and registers a new receiver for its broadcast, and
 * removeSmsBroadcastReceiver undoes the registration. On a successful broadcast findCode extracts
 * the code, which is written into the field before the callback runs.
 */
package com.oblezo.android.pico.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the validation code from the SMS the server sends (Play services' SMS retriever, no SMS permission):
 * while a login screen waits for the code, the code found after one of R.array.sms_patterns_array is written into
 * the code field and the screen is told.
 */
public class SMSRetrieverManager {
    private static final String TAG = "SMSRetrieverManager";

    public interface SMSRetrieverManagerCallBack {
        void onSMS(EditText editText);
    }

    private static BroadcastReceiver receiver;
    /**
     * Set by setLayout; while null, a received code is dropped.
     */
    private static EditText codeField;
    private static SMSRetrieverManagerCallBack callBack;

    public static void setLayout(EditText editText, SMSRetrieverManagerCallBack smsCallBack) {
        codeField = editText;
        callBack = smsCallBack;
    }

    public static void addSmsBroadcastReceiver(Activity activity) {
        // Keeps at most one receiver registered.
        removeSmsBroadcastReceiver(activity);
        try {
            SmsRetriever.getClient(activity).startSmsRetriever();
        } catch (Throwable t) {
            // A failure to start is only logged; the receiver below is still registered.
            Log.e(TAG, "startSmsRetriever", t);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                // Any status other than SUCCESS, such as the retriever's timeout, is logged and
                // ignored.
                if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
                    Log.d(TAG, "no SMS: " + status);
                    return;
                }
                String code = findCode(context.getResources().getStringArray(R.array.sms_patterns_array),
                        extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
                if (code != null && codeField != null) {
                    codeField.setText(code);
                    if (callBack != null) {
                        callBack.onSMS(codeField);
                    }
                }
            }
        };
        // Exported because Play services sends the broadcast from another process;
        // SmsRetriever.SEND_PERMISSION restricts delivery to senders holding that permission.
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
    }

    public static void removeSmsBroadcastReceiver(Activity activity) {
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Unregistering through a different activity than the one that registered throws;
                // the receiver is forgotten anyway.
                Log.d(TAG, "receiver of another screen");
            }
            receiver = null;
        }
    }

    /** The word after the first pattern found in the message, or null. */
    static String findCode(String[] patterns, String message) {
        if (message == null) {
            return null;
        }
        for (String pattern : patterns) {
            // Patterns are regular expressions tried in array order; the first that matches and is
            // followed by a word wins.
            Matcher m = Pattern.compile(pattern).matcher(message);
            if (m.find()) {
                // E.g. pattern "code:" on "Your code: 1234. Thanks" leaves " 1234. Thanks",
                // trimmed "1234. Thanks", split on space, dot or newline, giving "1234".
                String[] words = message.substring(m.end()).trim().split("[ .\\n]");
                // A match at the very end leaves "", which splits to one empty word, so the next
                // pattern is tried.
                if (words.length > 0 && words[0].length() > 0) {
                    return words[0];
                }
            }
        }
        return null;
    }
}
