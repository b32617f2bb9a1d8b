package com.oblezo.ws.manager;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * A stable device identifier for devices that give no IMEI, derived from the build's fields and
 * the device's ANDROID_ID, so two devices of one model get different ones.
 */
public class DeviceIdGenerator {

    public static String generateDeviceID(Context context) {
        String seed = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }
}
