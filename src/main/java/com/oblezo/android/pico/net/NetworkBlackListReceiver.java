package com.oblezo.android.pico.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The Wi-Fi hotspot guard's alarms: the end of a block (the network is enabled again) and the
 * timeout of the allow/decline popup (the popup is closed).
 */
public class NetworkBlackListReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null
                && WifiManagementPopupActivity.POPUP_ALARM_ID.equals(intent.getData().toString())) {
            Intent popup = new Intent(context, WifiManagementPopupActivity.class);
            popup.putExtra(WifiManagementPopupActivity.POPUP_CANCEL, true);
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(popup);
        } else {
            WifiManagmentManager.getInstance().handleAlarmIntent(intent);
        }
    }
}
