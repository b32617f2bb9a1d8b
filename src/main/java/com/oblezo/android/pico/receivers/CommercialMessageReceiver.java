package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.SplashActivity;

/**
 * The tap on an operator's message in the status bar: opens its page, or the app when it has
 * none, and removes the message.
 */
public class CommercialMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtils.getInstance().removeNotificationCommercialPopup();
        CommercialMessageObject message = CommercialMessageUtils.getLastMessage();
        Intent open;
        if (message != null && !TextUtils.isEmpty(message.getUrl())) {
            open = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl()));
        } else {
            open = new Intent(context, SplashActivity.class);
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }
}
