package com.oblezo.android.pico.receivers;

import android.content.Context;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.oblezo.android.infra.AndroidAdapter;

/**
 * The state of the mobile data network the calls may run on.
 */
public class MVPhoneDataStateListener {

	/**
	 * @return true on a 3G data network with a poor signal (level 0 or 1 of 4)
	 */
	public static boolean is3gLowQuality() {
		TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || Build.VERSION.SDK_INT < 28)
			return false;
		try {
			int type = tm.getDataNetworkType();
			boolean is3g = type == TelephonyManager.NETWORK_TYPE_UMTS || type == TelephonyManager.NETWORK_TYPE_HSDPA
					|| type == TelephonyManager.NETWORK_TYPE_HSUPA || type == TelephonyManager.NETWORK_TYPE_HSPA
					|| type == TelephonyManager.NETWORK_TYPE_HSPAP || type == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| type == TelephonyManager.NETWORK_TYPE_EVDO_A || type == TelephonyManager.NETWORK_TYPE_EVDO_B;
			SignalStrength signal = tm.getSignalStrength();
			return is3g && signal != null && signal.getLevel() <= 1;
		} catch (SecurityException e) {
			return false;
		}
	}
}
