/*
 * Routes app launches caused by push-delivered incoming calls before any normal startup work.
 * onCreate and onNewIntent both pass the intent to handlePushCall. It treats the launch as a push
 * when the intent has an "ANSWER_TAG" extra or when the login state is not ACTIVE, sets push mode
 * and finishes this activity. When the app is closed it goes through the splash screen; otherwise
 * startPushCall starts the call. Only a non-push launch sets the app state to ACTIVE, which makes
 * later launches count as "app open".
 */
package com.oblezo.android.pico.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;

import java.util.Date;

public class BasePicoStart extends BaseToolbarActivity {

	static final String TAG = "BasePicoStart";
	/**
	 * Set to true once a push call has been handled and this activity is finishing.
	 */
	protected boolean stopCurrentAction = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Runs before setCurrentActivity and before the state becomes ACTIVE. A launch while the
		// state is not ACTIVE therefore counts as "app closed" and initialises nothing here.
		if (handlePushCall(getIntent()))
		{
			Log.d(TAG,"on create: handled Push Call");
			return;
		}
		PhApp.setCurrentActivity(this);


		// Created only when absent, so an existing handler is kept.
		if (handler == null)
			handler = new Handler();
		// Any exception from the banner is swallowed so it cannot stop startup.
		try {
			DeviceUtils.banner(this,"PicoStart", getString(R.string.BUILD_NUMBER_RES));
		} catch (Exception e) {
		}

		Log.i(TAG, "Vendor: " + this.getResources().getText(R.string.vendor) +
				" VE: " + "AC" + " " + (PicoUtils.isStandAlone() ? "(STANDALONE)" : "(CMS)"));
		Log.i(TAG, "Build Number: " + getString(R.string.BUILD_NUMBER_RES));
		// From here on, handlePushCall treats launches without the extra as normal ones.
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
	
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG,"onNewIntent");
		
		// A handled push skips super.onNewIntent because the activity is already finishing.
		if (handlePushCall(intent)){
			Log.d(TAG,"on new intent: handled Push Call");
			return;
		}
		
		super.onNewIntent(intent);
	}
	
	private boolean handlePushCall(Intent intent){
		boolean isVideoON = Prefs.getPushVideoActive();
		
		// Removes the incoming-call push notification on every call, even for intents that are not
		// pushes.
		NotificationUtils.getInstance().removeNotificationIncomingCallPush();
		boolean isPushNotification = intent.hasExtra("ANSWER_TAG");
		boolean isAppClosed = LoginManager.AppLoginState.ACTIVE != LoginManager.getAppState();
		Log.d(TAG, "handlePushCall. viedo: "+isVideoON);
		Log.d(TAG, "isAppClosed " + isAppClosed);
		Log.d(TAG, "isPushNotification " + isPushNotification);
		if (isAppClosed || isPushNotification)
		{
			Prefs.setPushMode(true);
			// Defaults to -1 when the extra is missing.
			int answer = intent.getIntExtra("ANSWER_TAG", -1);
			Log.d(TAG,"answer " + answer);

			// With the app closed, the choice is only stored: for example, answer 1 stores ANSWER,
			// and values outside 0..2 store nothing. The splash activity is then started.
			if (isAppClosed)
			{
				if (answer >= 0)
				{
					if (answer == 0)
						Prefs.setPushModeAnswerState(IncomingCallActivity.PushState.DECLINE);
					else if (answer == 1)
						Prefs.setPushModeAnswerState(IncomingCallActivity.PushState.ANSWER);
					else if (answer == 2)
						Prefs.setPushModeAnswerState(IncomingCallActivity.PushState.ANSWER_WITH_VIDEO);	
				}
	 			Intent tempIntent = new Intent(this,SplashActivity.class);
	 		
				startActivity(tempIntent);

			}
			else
			{
				// With the app open, the choice goes straight to startPushCall. Any other value,
				// including the missing -1, passes null.
				if (answer == 0)
					startPushCall(IncomingCallActivity.PushState.DECLINE,isVideoON);
				else if (answer == 1)
					startPushCall(IncomingCallActivity.PushState.ANSWER,isVideoON);
				else if (answer == 2)
					startPushCall(IncomingCallActivity.PushState.ANSWER_WITH_VIDEO, isVideoON);
				else{// clicked on the status bar	
					startPushCall(null,isVideoON);
				}
			}
			// Every handled push ends this activity and returns true so callers stop.
			finish();
			stopCurrentAction = true;
			return true;
		}
		return false;
	}
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the task to the background instead of finishing the activity.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public static boolean startPushCall(IncomingCallActivity.PushState ps, boolean isVideoON)
	{
		Log.d(TAG,"startPushCall. video: "+isVideoON);
		C2dmCallParams c2dmCallParams =Prefs.getPushModeCallParams();

		// The stored timestamp acts as a deadline. A value at or before now clears both push
		// flags, closes the application and returns false.
		if (c2dmCallParams.getTimestamp()<= new Date().getTime())
		{
			Prefs.setPushMode(false);
			Prefs.setPushModeCallState(false);
			Log.d(TAG,"the push incoming call timed out close the app");
			LogoutManager.closeApplication();
			return false;
		}

		// In secure client mode it creates a push account and places the call with the stored
		// from/to tags and call id. Otherwise it opens the incoming-call screen.
		if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client))	
		{
			String callerDisplayName = AndroidAdapter.getContext().getString(R.string.c2dm_call_prefix);
			LoginManager.createPushAccount();
			
			MVPhoneCommands.callWithReplace(c2dmCallParams.getFromTag(),c2dmCallParams.getToTag(),c2dmCallParams.getCallId(),callerDisplayName,c2dmCallParams.getCallerId(),isVideoON);
			
		}
		else
		{
			Log.d(TAG,"c2dmCallParams.getCallerId(): " + c2dmCallParams.getCallerId());
			Intent intent = new Intent(AndroidAdapter.getContext(), IncomingCallActivity.class);
			intent.putExtra("START_SERVICE", true);
			intent.putExtra("secondcall",false);
			intent.putExtra("callee",c2dmCallParams.getCallerId());
			intent.putExtra("callee_number",c2dmCallParams.getCallerId());
			intent.putExtra("video_in_sdp", isVideoON);
			// Needed because the activity is started from the application context rather than from
			// an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			
			// Maps ps back to the same codes 0, 1 and 2 that handlePushCall reads; a null ps adds
			// no ANSWER_TAG.
			if (ps == IncomingCallActivity.PushState.DECLINE)
				intent.putExtra("ANSWER_TAG",0);
			if (ps == IncomingCallActivity.PushState.ANSWER)
				intent.putExtra("ANSWER_TAG",1);
			if (ps == IncomingCallActivity.PushState.ANSWER_WITH_VIDEO)
				intent.putExtra("ANSWER_TAG",2);
	
			AndroidAdapter.getContext().startActivity(intent);
			
		}
		return true;
	}
}
