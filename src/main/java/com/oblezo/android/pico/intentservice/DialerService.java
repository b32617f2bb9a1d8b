/*
 * Starts a call to the number held in PhApp.natvieCallPhoneNumber whenever work is enqueued. It
 * opens the dial pad tab with a bundle that asks for a call to that number.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;

public class DialerService extends JobIntentService {
    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1003;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DialerService.class, JOB_ID, work);
    }
    static final String TAG = "DialerService";


    @Override
    public void onHandleWork( Intent intent) {
        try {
            // Set before the tab opens, so the dial pad sees the call as coming from the native
            // caller.
            PhApp.isFromNativeCaller = true;
            Log.d(TAG, "DialerService" + " " + PhApp.natvieCallPhoneNumber);
            Bundle bundle = new Bundle();
            // RemoteUID carries the number, and StartCall set to true asks the dial pad to place
            // the call at once.
            bundle.putString("RemoteUID", PhApp.natvieCallPhoneNumber);
            bundle.putBoolean("StartCall", true);
            PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, bundle);
        } catch (Throwable t) {
            Log.e(TAG, "start activity error", t);
        }
    }

}
