/*
 * Writes a batch of missed calls into CallsTable on a background job. enqueueWork queues an intent
 * under a fixed job ID, and onHandleWork reads the serialized list from the "data" extra and adds
 * one CallEntry per entry. The call time is used as both times, and the type is 3. If any
 * Throwable occurs, the rest of the batch is skipped and the error is logged.
 */
package com.oblezo.android.pico.c2dm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.oblezo.android.pico.gcm.MissedCall.MissedCall;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class MissedCallsIntentService extends JobIntentService {

	private static final String TAG = "MissedCallsIntentService";
	/**
	 * JobIntentService requires every enqueue for this class to use this same ID.
	 */
	static final int JOB_ID = 1006;

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	public static void enqueueWork(Context context, Intent intent) {
		enqueueWork(context, MissedCallsIntentService.class, JOB_ID, intent);
	}

	@Override
	public void onHandleWork(Intent intent) {

		if (intent != null) {
			try {
				Log.e(TAG, "start missed call DB sync");
				// A missing extra or one of the wrong type throws inside the try, so the batch is
				// only logged. Entries already added before a failure stay in the table.
				ArrayList<MissedCall> mc = (ArrayList<MissedCall>) intent.getSerializableExtra("data");
				for (MissedCall missedCall : mc) {
					String callId = missedCall.getCallID();
					String replacesId = missedCall.getReplacesID();
					// call type 3 marks a missed call
					CallEntry callEntry = new com.oblezo.android.pico.keypad.CallEntry(missedCall.getCallerID(), missedCall.getCallTime(), missedCall.getCallTime(), 3, callId, replacesId);
					CallsTable.getInstance().addCall(callEntry);
					Log.e(TAG, "add missed call caller: " + missedCall.getCallerID());
				}
			} catch (Throwable e) {
				Log.e(TAG, "start activity error", e);
			}
		}
	}

}
