/*
 * Shared instance that follows the activity lifecycle of one Application and tells its listeners
 * when the app as a whole moves into or out of the foreground. A resume switches to foreground at
 * once. A pause only schedules a check on the main looper after CHECK_DELAY_MS, and any resume
 * cancels that check, so moving from one activity to another fires nothing. The fields foreground
 * and paused are plain fields, written by the lifecycle callbacks and by the runnable posted to
 * the main looper.
 */
package com.ixlator.android.media;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app's activities come to the foreground or all leave it. An
 * activity switch (pause then resume within CHECK_DELAY_MS) is not a change.
 */
public class ForegroundDetectAC implements Application.ActivityLifecycleCallbacks {

	public interface Listener {
		void onBecameForeground();
		void onBecameBackground();
	}

	static final long CHECK_DELAY_MS = 500;

	private static ForegroundDetectAC instance;

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean foreground = false;
	private boolean paused = true;
	private Runnable check;
	private Application application;

	/**
	 * The one detector, following the activities of the context's application.
	 */
	public static synchronized ForegroundDetectAC get(Context context) {
		Application app = (Application) context.getApplicationContext();
		if (instance == null) {
			instance = new ForegroundDetectAC();
		}
		// Calling this with a different application unregisters the old one first, so the detector
		// is registered with only one application at a time.
		if (instance.application != app) {
			if (instance.application != null) {
				instance.application.unregisterActivityLifecycleCallbacks(instance);
			}
			instance.application = app;
			app.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		paused = false;
		if (check != null) {
			handler.removeCallbacks(check);
		}
		// Only the first resume after being in the background notifies listeners; later resumes
		// while already in the foreground are silent.
		if (!foreground) {
			foreground = true;
			for (Listener l : listeners) {
				l.onBecameForeground();
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		paused = true;
		if (check != null) {
			handler.removeCallbacks(check);
		}
		// Example: A pauses at t=0 and B resumes at t=200ms, which removes the check, so nothing
		// changes. If no resume comes by t=500ms, the runnable reports background.
		handler.postDelayed(check = new Runnable() {
			@Override
			public void run() {
				if (foreground && paused) {
					foreground = false;
					for (Listener l : listeners) {
						l.onBecameBackground();
					}
				}
			}
		}, CHECK_DELAY_MS);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
