package com.oblezo.android.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground: true while at least one of its activities is started. PhApp
 * registers it.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public static boolean foreground;

    private int started;

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        foreground = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0) {
            started--;
        }
        foreground = started > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
