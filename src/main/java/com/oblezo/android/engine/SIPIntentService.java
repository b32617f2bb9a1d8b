/*
 * Runs the re-login that SIPAlarmReceiver queues: each enqueued work item, whatever its intent
 * holds, leads to one MVPhoneCommands.reLogin() call on the JobIntentService worker thread.
 */
package com.oblezo.android.engine;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.oblezo.mvutil.Log;

public class SIPIntentService extends JobIntentService {
    static final String TAG = "SIPIntentService";

    static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SIPIntentService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        Log.d(TAG, "doWakefulWork");
        MVPhoneCommands.reLogin();

    }

}
