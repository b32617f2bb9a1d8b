package com.oblezo.ws.manager;

import android.os.Build;

import java.util.UUID;

/**
 * A stable device identifier for devices that give no IMEI, derived from the build's fields.
 */
public class DeviceIdGenerator {

    public static String generateDeviceID() {
        String seed = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }
}
