package com.oblezo.android.pico.logout;

import android.app.Activity;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;

/**
 * Leaves the app: unregisters from the SIP server, clears the notifications, records the app state (closed, or
 * logged out with the user kept), closes the screens and, unless the caller starts a screen again, ends the process.
 */
public class LogoutManager {
    private static final String TAG = "LogoutManager";

    /** Milliseconds to wait for the SIP unregistration when the login result names no time. */
    public static int sipUnregisterTimeout = 5000;

    public static void closeApplication() {
        closeApplication(false);
    }

    /**
     * @param closed true when the app is left altogether (state CLOSED), false for a log-out (state LOGOUT)
     */
    public static void closeApplication(boolean closed) {
        closeApplication(closed, true);
    }

    public static void closeApplication(boolean closed, boolean killProcess) {
        Log.d(TAG, "closeApplication closed=" + closed + " kill=" + killProcess);
        try {
            MVPhoneCommands.logout();
        } catch (Throwable t) {
            Log.e(TAG, "logout", t);
        }
        NotificationUtils.getInstance().clearAll();
        LoginManager.setAppState(closed ? LoginManager.AppLoginState.CLOSED : LoginManager.AppLoginState.LOGOUT);
        PhApp.appInit = false;
        killAllActivities();
        if (killProcess) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /** Finishes every screen of the app's task. */
    public static void killAllActivities() {
        Activity current = PhApp.getCurrentActivity();
        if (current != null) {
            current.finishAffinity();
        }
    }
}
