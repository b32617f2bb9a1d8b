/*
 * Holds two wake locks, each created lazily on first acquire and then reused. Every method is
 * static synchronized, so acquire and release calls from different threads are serialized on the
 * class.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.os.PowerManager;

import com.oblezo.mvutil.Log;

/**
 * Wake locks held during a call: a partial lock keeps the CPU running for the active call, and the proximity lock
 * turns the screen off while the phone is held to the ear.
 */
public class LockManager {
    private static final String TAG = "LockManager";

    private static PowerManager.WakeLock activeCallLock;
    private static PowerManager.WakeLock proximityLock;

    private static PowerManager.WakeLock newLock(int level, String tag) {
        // Needs AndroidAdapter.init to have run first, because the power service is reached
        // through its context.
        PowerManager pm = (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(level, tag);
        // Without reference counting, one release frees the lock however often it was acquired.
        lock.setReferenceCounted(false);
        return lock;
    }

    public static synchronized void acquireActiveCallLock() {
        if (activeCallLock == null) {
            activeCallLock = newLock(PowerManager.PARTIAL_WAKE_LOCK, "pico:activeCall");
        }
        // The isHeld check makes repeated acquires harmless. The lock is taken without a timeout,
        // so it stays held until releaseActiveCallLock.
        if (!activeCallLock.isHeld()) {
            Log.d(TAG, "acquire active call lock");
            activeCallLock.acquire();
        }
    }

    public static synchronized void releaseActiveCallLock() {
        if (activeCallLock != null && activeCallLock.isHeld()) {
            Log.d(TAG, "release active call lock");
            activeCallLock.release();
        }
    }

    public static synchronized void acquireProximitySensorScreenLock() {
        if (proximityLock == null) {
            proximityLock = newLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "pico:proximity");
        }
        // Same pattern as the call lock; the screen-off lock stays held until
        // releaseProximitySensorScreenLock.
        if (!proximityLock.isHeld()) {
            proximityLock.acquire();
        }
    }

    public static synchronized void releaseProximitySensorScreenLock() {
        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }
}
