/*
 * Queues intents as JobIntentService work under one fixed job ID; onHandleWork only logs, so
 * queued intents do no location work.
 */
package com.oblezo.android.pico.location;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.oblezo.mvutil.Log;

public class LocationUpdaterService extends JobIntentService {

    static final String TAG = "LocationUpdaterService";
    /**
     * Every enqueueWork call for this class passes the same ID.
     */
    static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LocationUpdaterService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        Log.d(TAG, "doWakefulWork");
    }
}
