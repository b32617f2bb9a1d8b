package com.oblezo.android.pico.cmms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The CMMS keep-alive alarm (set by {@link CmmsKeepAlive}): each firing runs one keep-alive check.
 */
public class CmmsKeepAliveAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CmmsKeepAliveIntentService.enqueueWork(context, intent);
    }
}
