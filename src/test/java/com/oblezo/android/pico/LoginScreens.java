package com.oblezo.android.pico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper for the login tests: follows the screens the app opens while its background steps answer. */
public class LoginScreens {

    /** The screen the given one opens next (waiting up to 15 s for the background steps), set up. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = null;
        for (int i = 0; i < 150 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(100);
            }
        }
        if (intent == null) {
            throw new AssertionError("no screen opened after " + from.getClass().getName());
        }
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** The message of the error dialog that shows (not the progress dialog), waiting up to 15 s. */
    public static String errorMessage() throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing() && !(latest instanceof ProgressDialog)) {
                latest.dismiss();
                return shadowOf(latest).getMessage().toString();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no error dialog");
    }

    /**
     * What a login saved on this device leaves for the next start: the app open and the device's id (a phone's
     * ANDROID_ID) as the login stored it, so that the start takes it for the same device.
     */
    public static void savedLoginOnThisDevice() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "356938035643809");
        Prefs2.setString(Prefs2.PF.DEVICE_UNIQUE_ID, PicoUtils.getIMEI(app));
        Prefs.setAppOpen(true);
    }

    /** Lets the background steps run for the given seconds. */
    public static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
