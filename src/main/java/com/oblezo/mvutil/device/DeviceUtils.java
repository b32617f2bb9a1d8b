package com.oblezo.mvutil.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.oblezo.mvutil.Log;

/**
 * Facts about the installed app and the device: version name and its parts, SDK level, a start-up log banner.
 */
public class DeviceUtils {

	/** The app's versionName from its package info, "" when it cannot be read. */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * @param part 0 major, 1 minor, 2 patch
	 * @return that number of the version name ("4.2.17"), 0 when the name has no such numeric part
	 */
	public static int getVersion(Context context, int part) {
		String[] parts = getVersionName(context).split("\\.");
		if (part >= parts.length) {
			return 0;
		}
		String digits = parts[part].replaceAll("\\D.*$", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	public static boolean isCurrentVersionLowerOrEqualTo(int apiLevel) {
		return Build.VERSION.SDK_INT <= apiLevel;
	}

	/** Logs the app version, build number and device at start-up. */
	public static void banner(Context context, String tag, String buildNumber) {
		Log.i(tag, "==================================================");
		Log.i(tag, context.getPackageName() + " version " + getVersionName(context) + " build " + buildNumber);
		Log.i(tag, "device " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (SDK " + Build.VERSION.SDK_INT + ")");
		Log.i(tag, "==================================================");
	}
}
