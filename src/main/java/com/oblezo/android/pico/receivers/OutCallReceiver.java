package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.mvutil.Log;

/**
 * Takes a call placed with the phone's own dialer over to the app (DialerService) while the app is
 * registered and interception is on.
 */
public class OutCallReceiver extends BroadcastReceiver {

	private static final String TAG = "OutCallReceiver";
	private static volatile boolean intercept = false;

	/** called when the login settings are applied: calls of the native dialer go through the app from now on */
	public static void initCallInterception() {
		intercept = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (!intercept || number == null || !MVPhoneCommands.isRegistered() || MVPhoneCommands.isInGSMCall())
			return;
		Log.d(TAG, "native call to " + number + " taken over");
		setResultData(null);
		PhApp.natvieCallPhoneNumber = number;
		DialerService.enqueueWork(context, new Intent());
	}
}
