/*
 * Fetches missed-call records from the server and broadcasts them to the app, or records one call
 * carried by a push message. startSyncMissedCalls compares the last sync time in preferences with
 * a minimum gap (600 s unless one is stored). It either syncs at once or starts a timer thread
 * that syncs when the gap runs out. The sync thread queries CMMS or CMS according to a resource
 * flag, turns each record into a MissedCall and broadcasts the list. It then stores the sync time
 * and cancels any pending timer. The static fields threadRunning and timerThread are shared by
 * these paths: while a sync runs, further checks return, and a pending timer stops a second one
 * being created.
 */
package com.oblezo.android.pico.gcm.MissedCall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.gcm.FCMMessage;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MissedCalls {

	private static final String TAG = "MissedCalls";
	/**
	 * Gap in seconds between syncs; replaced by the stored MISSED_CALL_MIN_DURATION_GAP unless
	 * that reads -1.
	 */
	private static int minDurationSyncGapSec = 10 * 60;
	/**
	 * Volatile because the sync thread writes it while callers on other threads read it.
	 */
	private static volatile boolean threadRunning;
	private static Thread timerThread;

	/**
	 * Stores the user name and gap that later syncs read, then runs the sync check.
	 */
	public static void initMissedCallParams(Context context, String userName, int minDurationGapSec) {
		Prefs2.setString(Prefs2.PF.MISSED_CALL_USERNAME, userName);
		Prefs2.setInt(Prefs2.PF.MISSED_CALL_MIN_DURATION_GAP, minDurationGapSec);
		startSyncMissedCalls(context);
	}

	public static synchronized void startSyncMissedCalls(Context context, boolean forceSync, FCMMessage bundle) {
		Log.d(TAG, "Check missed call sync");
		Log.d(TAG, "Thread running: " + (threadRunning) + ", Force sync: " + (forceSync));
		// A push message carrying a callId is recorded locally, and neither a server sync nor a
		// timer is started.
		if (bundle != null && bundle.getString("callId") != null) {
			handleBundle(bundle);
			Log.d(TAG, "end check missed call sync");
			return;
		}

		if (threadRunning) {
			Log.d(TAG, "Missed call sync timer already active");
			return;
		}

		int minDurationGap = Prefs2.getInt(Prefs2.PF.MISSED_CALL_MIN_DURATION_GAP);
		minDurationSyncGapSec = minDurationGap == -1 ? minDurationSyncGapSec : minDurationGap;

		// Example: last sync at 12:00:00 with a 600 s gap gives 12:10:00; a call at 12:04 starts a
		// 6-minute timer, while a call at 12:11 or a forced call syncs now.
		long startSyncTime = Prefs2.getLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC)
				+ (minDurationSyncGapSec * 1000);
		long now = new Date().getTime();

		if ((startSyncTime > now) && !forceSync) {
			long syncDelay = startSyncTime - now;
			Log.d(TAG, "missed call sync on timeout,  activate timer for: " + syncDelay);
			startSyncTimer(context, syncDelay);
		} else {
			Log.d(TAG, "Force Sync: " + forceSync);
			syncMissedCalls(context);
		}

		Log.d(TAG, "end check missed call sync");
	}

	/**
	 * Reads the call id, the call time in epoch milliseconds, the caller and the replaced call
	 * token. The call is stored with equal start and end times. Long.parseLong throws
	 * NumberFormatException when callTime_millis is missing or not numeric.
	 */
	private static void handleBundle(FCMMessage bundle) {
		Log.d(TAG, "boundle not null");
		String callId = bundle.getString("callId");
		long callTime = new Date(
				Long.parseLong(bundle.getString("callTime_millis"))).getTime();
		String caller = bundle.getString("f");
		String callToken = bundle.getString("com.ixlator.cmpns.replaces.callid");
		AddressBookUtils.getContactsByPhoneNumber(caller);
		// entry type 3: missed call
		CallsTable.getInstance().addCall(
				new CallEntry(caller, callTime, callTime, 3, callId,
						callToken));
		Log.e(TAG, "add missed call caller: " + caller);

	}

	public static void startSyncMissedCalls(Context context) {
		startSyncMissedCalls(context, false, null);
	}

	/**
	 * A thread is created only when no timer is pending; a second request while one waits is
	 * dropped, even if its delay is shorter.
	 */
	private static void startSyncTimer(final Context context, final long durationTime) {
		if (timerThread == null) {
			timerThread = new Thread(new Runnable() {
				public void run() {
					try {
						// An interrupt cancels the timer, and the sync below does not run.
						Thread.sleep(durationTime); // wait the duration time to sync the missed
													// calls
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					syncMissedCalls(context);
				}

			});
			timerThread.start();
		}
	}

	/**
	 * threadRunning is set before the thread starts, so a check arriving meanwhile sees it and
	 * returns.
	 */
	private static void syncMissedCalls(final Context context) {
		// Set before the thread is started.
		threadRunning = true;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Log.d(TAG, "run missed call sync");
				CallDetails[] callInfo = getCallInfo(context);
				ArrayList<MissedCall> missedCalls = new ArrayList<MissedCall>();
				if (callInfo != null) {
					for (CallDetails callDetails : callInfo) {
						Log.d(TAG, "add missed call ");
						final MissedCall missedCall = new MissedCall(callDetails.getCaller(),
								callDetails.getCaller(),
								callDetails.getGmtTime(), callDetails.getCallId(),
								callDetails.getReplaces());
						missedCalls.add(missedCall);
					}
				}

				// handle missed calls
				if (missedCalls.size() > 0) {
					try {
						Intent intent = new Intent();
						intent.setAction("com.ixlator.android.cmpns.action.MISSED_CALL");
						intent.putExtra("data", missedCalls);
						context.sendBroadcast(intent);
					} catch (Exception e) {
						Log.e("CmpnsService", "Oops", e);
					}
				}

				Prefs2.setLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC, new Date().getTime());
				threadRunning = false;
				// Clearing timerThread lets a later check create a new timer; interrupting a
				// waiting timer cancels its own sync.
				stopTimerThread();
			}
		});
		thread.start();
	}

	private static void stopTimerThread() {
		if (timerThread != null) {
			timerThread.interrupt();
			timerThread = null;
		}
	}

	private static void syncMissedCallsFromBundle(Context context, Bundle bundle) {
	}

	/**
	 * Returns null when no user name or push token is stored, or when any step throws; otherwise
	 * it returns one CallDetails per server record. The chosen backend is initialized before it is
	 * queried.
	 */
	private static CallDetails[] getCallInfo(Context context) {
		try {
			String userName = Prefs2.getString(Prefs2.PF.MISSED_CALL_USERNAME);
			if (userName == null) {
				Log.d(TAG, "userName is null");
				return null;
			}

			String pushToken = FCMWrapper.getInstance().getPushToken();
			if (pushToken == null) {
				Log.d(TAG, "no push token");
				return null;
			}

			if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
				BaseCmmsLoginActivity.initCMMS();
			} else {
				if (!CmsWrapper.isInitialized()) {
					LoginManager.initCmsWrapper();
				}
			}
			// Get call Info
			CallInfoResultWrapper list = null;
			try {
				if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
					list = CmmsApi.getCallInfo(pushToken, userName);
				} else {
					list = CmsWrapper.getCallInfo(context, pushToken, userName);
				}

				CallDetails[] callDetails = null;
				try {
					// A null list throws here and is caught below, so the method returns null.
					callDetails = new CallDetails[list.getCallInfo().size()];
					for (int i = 0; i < callDetails.length; i++) {
						CallInfoDetails callInfo = (CallInfoDetails) list.getCallInfo().get(i);
						callDetails[i] = new CallDetails();
						CallDetails cd = callDetails[i];
						cd.setCaller(callInfo.getCaller());
						cd.setCallId(callInfo.getCallId());
						cd.setGmtTime(callInfo.getGmtTime());
						cd.setReplaces(callInfo.getReplaces());
					}
				} catch (Exception e) {
					e.printStackTrace();
					callDetails = null;
				}
				return callDetails;
			} catch (Throwable ex) {
				Log.e(TAG, "Cannot perform getConfiguration Cmpns API", ex);
			}

		} catch (Exception ex) {
			Log.e(TAG, "Unable to properly logoff the service", ex);
		}
		return null;
	}

	/**
	 * Adds the current zone and daylight-saving offsets; for example, UTC+2 without DST adds
	 * 7,200,000 ms.
	 */
	private static long convertGmtToLocalTime(long l) {
		Calendar mCalendar = Calendar.getInstance();
		return l + (mCalendar.get(Calendar.ZONE_OFFSET) + mCalendar.get(Calendar.DST_OFFSET));
	}

	/**
	 * Formats epoch milliseconds as hours and minutes in the device's default time zone.
	 */
	public static String getFormatedTime(long date) {

		String mTime;

		// "HH" gives hours 0–23, so 00:30 shows as "00:30".
		mTime = (String) DateFormat.format("HH:mm", date);

		return mTime;
	}
}
