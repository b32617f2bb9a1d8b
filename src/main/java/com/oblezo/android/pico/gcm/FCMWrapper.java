/*
 * Receives Firebase Cloud Messaging token refreshes and push messages, and keeps the push token
 * stored in preferences in step with the server. onNewToken saves a changed token under
 * FCM_PUSH_TOKEN_NEW and clears FCM_PUSH_TOKEN, which makes the next updatePushToken call start an
 * UpdatePushTokenTask. That task reads the new token on a background thread, asking
 * FirebaseInstanceId for it if none is stored. It sends the token to CmmsApi when it differs from
 * the current one. Back on the main thread it records the result, clears the updating flag and
 * calls the optional callback. Incoming messages are wrapped in FCMMessage and passed to
 * PushHandler.
 */
package com.oblezo.android.pico.gcm;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.oblezo.android.pico.c2dm.PushHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class FCMWrapper extends FirebaseMessagingService {

	public static final String TAG = "FCMWrapper";
	private static FCMWrapper instance = null;
	/**
	 * Twenty-four hours in milliseconds (86,400,000); a stored token is checked again once this
	 * much time has passed since the last check.
	 */
	private static final long CHECK_TIME = 24 * 60 * 60 * 1000;

	/**
	 * True while an UpdatePushTokenTask is pending, so overlapping updatePushToken calls return at
	 * once; onPostExecute clears it, and so does updatePushToken itself when no check is due.
	 */
	private boolean updating;

	public static synchronized FCMWrapper getInstance() {
		if (instance == null) {
			instance = new FCMWrapper();
		}
		return instance;
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Log.d(TAG, "onNewToken: " + token);
		// Only a token that differs from the stored new one resets state; clearing FCM_PUSH_TOKEN
		// makes the next updatePushToken call run the task even inside the 24-hour window.
		if (!TextUtils.equals(token, Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN_NEW))) {
			Log.d(TAG, "replace token");
			Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN_NEW, token);
			Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, null);
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "onMessageReceived " + remoteMessage.getFrom());
		PushHandler.start(this, new FCMMessage(remoteMessage));
	}

	public interface GCMCallback {
		void onFinish();
	}

	public void init() {
		try {
			Log.d(TAG, "init FCM");
			// Any Throwable is logged here, so a failure does not reach the caller.
			FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		} catch (Throwable e) {
			Log.e(TAG, "init FCM failed", e);
		}
	}

	public void updatePushToken(Activity activity) {
		updatePushToken(activity, null);
	}

	public void updatePushToken(Activity activity, GCMCallback callback) {
		// Neither this early return nor the skip below invokes the callback; only onPostExecute
		// does.
		if (updating) {
			Log.d(TAG, "updating push token");
			return;
		}

		updating = true;

		String currentPushToken = Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN);
		long lastCheckTime = Prefs2.getLong(Prefs2.PF.FCM_PUSH_TOKEN_CHECK_TIME);
		// Example: with a token stored and the last check at T, a call at T+1h does nothing, while
		// a call at T+25h runs the task.
		boolean needCheckPushToken = (System.currentTimeMillis() - lastCheckTime) > CHECK_TIME;

		if ((currentPushToken != null) && !needCheckPushToken) {
			updating = false;
		} else {
			Log.d(TAG, "execute UpdatePushTokenTask");
			// The check time is stored before the task runs, so the 24-hour window restarts now
			// whatever the task's outcome.
			Prefs2.setLong(Prefs2.PF.FCM_PUSH_TOKEN_CHECK_TIME, System.currentTimeMillis());
			new UpdatePushTokenTask(activity, callback).execute();
		}
	}

	public String getPushToken() {
		return Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN);
	}

	/**
	 * Called from doInBackground; when no new token is stored it requests one, then sleeps 2 s to
	 * give the listener (bound to the activity) time to store it, and returns whatever is stored
	 * then, which may still be null.
	 */
	private String getNewToken(Activity activity) {
		if (Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN_NEW) == null) {
			Log.d(TAG, "new token null");
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnSuccessListener(
							activity,
							new OnSuccessListener<InstanceIdResult>() {
								@Override
								public void onSuccess(InstanceIdResult instanceIdResult) {
									String newToken = instanceIdResult.getToken();
									Log.d(TAG, "onSuccess NewToken: " + newToken);
									Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN_NEW, newToken);
								}
							});
			// wait for token to be updated
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "awaking");

		}
		return Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN_NEW);
	}

	private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {
		private String regid;
		private boolean success;

		private GCMCallback callback;
		private Activity activity;

		public UpdatePushTokenTask(Activity activity, GCMCallback callback) {
			super();
			this.activity = activity;
			this.callback = callback;
		}

		/**
		 * A null regid means no token was obtained, and the stored token is left unchanged; an
		 * unsuccessful server call clears it, so the next updatePushToken call runs again.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (regid != null) {
				if (success) {
					Log.d(TAG, "set push token:" + regid);
					Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, regid);
					Prefs.setDeviceRegistrationID(regid);
				} else {
					Log.d(TAG, "set push token failed");
					Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, null);
				}
			} else {
				Log.d(TAG, "failed to connect to FCM");
			}

			updating = false;

			if (callback != null) {
				callback.onFinish();
			}
		}

		@Override
		protected Void doInBackground(Void... param) {
			try {
				String currentRegId = Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN);
				regid = getNewToken(activity);
				Log.d(TAG, "regid: " + regid);
				// The server is called only for a changed token; success is true both after that
				// call and when no call was needed, and false only on JsonManagerException.
				if (regid != null && !regid.equals(currentRegId)) {
					Log.d(TAG, "push token changed!!!");
					CmmsApi.updatePushToken(regid);
				} else {
					Log.d(TAG, "no need to update push token");
				}
				success = true;
			} catch (JsonManagerException ex) {
				Log.e(TAG, "CmmsApi - updatePushToken", ex);
				success = false;
			}
			return null;
		}

	}
}
