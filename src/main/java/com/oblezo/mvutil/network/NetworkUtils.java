package com.oblezo.mvutil.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Connectivity facts: the active network and its type, Wi-Fi SSID / operator name, system properties and the
 * local address of the Wi-Fi or mobile interface.
 */
@SuppressWarnings("deprecation")
public class NetworkUtils {

	public enum ConnectionState {
		NO_NETWORK, WIFI_NETWORK, MOBILE_NETWORK
	}

	/** What getNetworkTypeAsInt returns when no network is connected. */
	private static final int TYPE_NONE = -1;

	public static String getNetworkOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	/** The name of the Wi-Fi network (SSID). */
	public static String returnNetworkName(Context context) {
		return returnNetworkName(context, true);
	}

	/** @param wifi true: the Wi-Fi SSID (without quotes); false: the mobile operator's name */
	public static String returnNetworkName(Context context, boolean wifi) {
		if (!wifi) {
			return getNetworkOperatorName(context);
		}
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static boolean isConnectedToNetwork(Context context) {
		return isNetworkConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	public static boolean isNetworkConnected(ConnectivityManager cm) {
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** @return ConnectivityManager.TYPE_WIFI, TYPE_MOBILE... of the connected network, or TYPE_NONE */
	public static int getNetworkTypeAsInt(ConnectivityManager cm) {
		return isNetworkConnected(cm) ? cm.getActiveNetworkInfo().getType() : TYPE_NONE;
	}

	public static ConnectionState getNetworkType(Context context) {
		switch (getNetworkTypeAsInt((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
		case ConnectivityManager.TYPE_WIFI:
			return ConnectionState.WIFI_NETWORK;
		case TYPE_NONE:
			return ConnectionState.NO_NETWORK;
		default:
			return ConnectionState.MOBILE_NETWORK;
		}
	}

	/** An Android system property (android.os.SystemProperties), "" when it is not set. */
	public static String getSystemProp(String key) throws Exception {
		Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
		return (String) get.invoke(null, key);
	}

	/**
	 * The first global (not loopback or link-local) address of the given family on a Wi-Fi (wlan*) or, when wifi
	 * is false, a mobile data interface; null when there is none.
	 */
	public static InetAddress getLocalIPAddress(boolean wifi, boolean ipv6) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback() || nif.getName().startsWith("wlan") != wifi) {
					continue;
				}
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					if ((addr instanceof Inet6Address) == ipv6 && !addr.isLinkLocalAddress() && !addr.isLoopbackAddress()) {
						return addr;
					}
				}
			}
		} catch (Exception e) {
			com.oblezo.mvutil.Log.e("NetworkUtils", "cannot list network interfaces", e);
		}
		return null;
	}
}
