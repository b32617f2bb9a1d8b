/*
 * Drives the screen for a connected call. onCreate registers listeners for call termination,
 * broken audio channels, QoS reports, audio route changes and connectivity changes, and onDestroy
 * unregisters the same set. Callbacks arriving from other threads post their work to handler so UI
 * changes run on its thread, and they skip that work when handler is null. QoS reports refresh the
 * quality indicator, may alert the user with sound, vibration and a popup, and feed
 * checkCallHandover, whose retry counter is also reset by the connectivity callback. The screen
 * finishes once no sessions remain, and the finish is deferred until resume if the screen is off.
 */
package com.oblezo.android.pico;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IQosCallback;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.bluetooth.Bluetooth;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.intentservice.CallForegroundService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.sensors.ProximitySensor;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.Date;

public class ConnectedActivity extends VideoBaseActivity {

	private static final String TAG = "Connected";
	private Bundle savedInstanceState;
	private final int VOLUME_STEPS = 6;
	private final int VOLUME_MAX_PERCENTAGE = 100;
	public static final String SPEAKER_ON = "speaker";
	/**
	 * Counts consecutive QoS scores at or below the handover threshold. It returns to 0 on a good
	 * score or after the limit is reached, and it is set to a negative start on a connectivity
	 * change.
	 */
	public int callHandoverRetries = 0;
	public String strConnected = "";
	/**
	 * Logs the Bluetooth availability when a Bluetooth device is found
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				if (Bluetooth.isAvailable()) {
					Log.d(TAG, "Bluetooth available");
				} else {
					Log.d(TAG, "Bluetooth unavailable");
				}
			}
		}
	};

	/**
	 * Turns Wi-Fi off so the call can move to mobile data after enough consecutive poor scores.
	 * This only happens with mobile data enabled, an active call, more than 0 configured retries
	 * and a policy other than WIFI_ONLY. Example: with threshold 40 and 3 retries, scores 35, 38
	 * and 30 raise the counter to 1, 2 and 3, and the third triggers; a score of 45 in between
	 * resets it to 0.
	 */
	public void checkCallHandover(CallQualitySettings callQualitySettings, int qosScore) {
		Log.d(TAG, "callQualitySettings.getCallHandoverRetries(): "
				+ callQualitySettings.getCallHandoverRetries());
		boolean isMobileDataEnabled = PicoUtils.isDataEnabled(this);
		Log.d(TAG, "isMobileDataEnabled: " + isMobileDataEnabled);
		ConnectionManager.LocalConnectionPolicy localPolicy = Prefs.getLocalConnectionPolicy();
		Log.d(TAG, "localPolicy: " + localPolicy);
		if (isMobileDataEnabled && MVPhoneCommands.isActiveCall()
				&& callQualitySettings.getCallHandoverRetries() > 0
				&& localPolicy != ConnectionManager.LocalConnectionPolicy.WIFI_ONLY) {
			Log.d(TAG, "callQualitySettings.getCallHandoverThreshold():"
					+ callQualitySettings.getCallHandoverThreshold());
			Log.d(TAG, "callHandoverRetries: " + callHandoverRetries);
			Log.d(TAG, "qosScore: " + qosScore);
			// Cleared when the current network is not Wi-Fi, so Wi-Fi is only switched off when it
			// is the active network and GSM service is available.
			boolean wifiEnabled = true;
			if (qosScore <= callQualitySettings.getCallHandoverThreshold()) {
				callHandoverRetries++;
			} else {
				callHandoverRetries = 0;
			}
			if (callHandoverRetries >= callQualitySettings.getCallHandoverRetries()) {
				// Reset before the network checks, so a new count starts even when the conditions
				// below do not hold.
				callHandoverRetries = 0;
				if (NetworkUtils.getNetworkTypeAsInt((ConnectivityManager) AndroidAdapter
						.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)) != ConnectivityManager.TYPE_WIFI)
					wifiEnabled = false;
				Log.d(TAG, "Wifi enabled: " + wifiEnabled);
				boolean isGSM_Enabled = PhApp.isGSMServiceAvailable();
				Log.d(TAG, "GSM service enabled: " + isGSM_Enabled);
				if (wifiEnabled && isGSM_Enabled) {
					WifiManager wifiManager = (WifiManager) AndroidAdapter.getContext()
							.getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(false);
				}
			}
		}
	}

	private CallBackHandler.ConnectivityChangeCallback connectivityChangeCallback = new CallBackHandler.ConnectivityChangeCallback() {

		@Override
		public void onConnectivityChange(boolean isConnected) {
			Log.d(
					TAG,
					"Connectivity change connected: " + isConnected
							+ " reset handover retries");
			CallQualitySettings callQualitySettings = CmsAttributeWrapper
					.getInstance().getCallQualitySettings();
			// A negative start means more poor scores are needed after a network change. With a
			// reset number of 2 and 3 retries, the counter goes -1, 0, 1, 2, 3, so five poor
			// scores in a row are needed. With no settings it starts at 0.
			callHandoverRetries = callQualitySettings != null
					? 0 - callQualitySettings.getCallHandoverResetNr() : 0;

		}
	};

	/**
	 * QoS reports arrive through the audio engine's binder interface, so all handling is posted to
	 * handler instead of touching the UI on the binder thread.
	 */
	private IQosCallback channelQualityOfServiceCallback = new IQosCallback.Stub() {
		@Override
		public void QoSReportWrapperCallback(int reportId, final int qosStatus,
				final int qosScore) throws RemoteException {
			Log.d(TAG, "ConnectedActivity: QoSReportWrapperCallback: "
					+ qosStatus);
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "QOS " + qosStatus);
						boolean qosPopupError = false;
						CallQualitySettings callQualitySettings = CmsAttributeWrapper
								.getInstance().getCallQualitySettings();
						if (callQualitySettings != null
								&& callQualitySettings.isEnableCallQualitySettings()) {

							// A status counts as a failure when it is below the configured
							// threshold, and -1 never does. Example: threshold 3 gives
							// failureThreshold 2, so statuses 0 to 2 fail.
							int failureThreshold = callQualitySettings.getTreshold() - 1;
							if (qosStatus != -1 && qosStatus <= failureThreshold) {
								long currTime = new Date().getTime();
								long intervalMS = callQualitySettings
										.getMessageIntervalSec() * 1000;
								// Rate-limits the alert. With a 30-second interval (30000 ms), a
								// failure only raises the popup if the last stored alert time is
								// more than 30000 ms old. The time is stored at once, so failures
								// in between stay silent.
								if (Prefs.getLastQosErrorMessageTime() + intervalMS < currTime) {
									Prefs.setLastQosErrorMessageTime(currTime);
									qosPopupError = true;
								}
							}

							// The quality and details refresh on every report while quality
							// settings are enabled, whether or not the popup is raised.
							if (cla != null) {
								setQuality(qosStatus);
								setDetails();
							}
							if (qosPopupError) {
								executeQosIndicationError();
								showQosErrorPopup();
							}
						}
						// Handover checking runs whenever settings exist, even if quality alerts
						// are disabled.
						if (callQualitySettings != null)
							checkCallHandover(callQualitySettings, qosScore);
					}
				});
			}
		}
	};

	AudioEngineConnection.ChannelNotActiveCallback channelNotActiveCallback = new AudioEngineConnection.ChannelNotActiveCallback() {

		@Override
		public void channelNotActive(int sessionType) {
			Log.d(TAG, "Broken channel in call activity, on channel:"
					+ sessionType);
			// The flags are set before posting, so they take effect even when handler is null and
			// no error is shown.
			MVPhoneCommands.channelNotActiveFlag = true;
			MVPhoneCommands.isSipAlgNetwork = true;

			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The connection error, and the end-call action it can run, are only
						// offered while still registered.
						if (MVPhoneCommands.isRegistered()) {
							ErrorHandler.handleCallConnectionError(
									ConnectedActivity.this, new ErrorHandler.ExecuteFunction() {

										@Override
										public void execute() {
											actionEndCall();
										}
									});

						}

					}
				});
			}
		}
	};

	CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack() {

		@Override
		public void terminatedCall(SipResponse sipResponse, int cause) {
			Log.i(TAG, "terminatedCallCallBack");
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Another session may remain after one ends. In that case the screen stays
						// open and is updated for the remaining call instead of closing.
						if (MVPhoneCommands.getSessions().isEmpty()) {
							setCallState(BaseCallActivity.ScreenType.ENDED);
							dialNumbersLayoutEnable = false;
							buttonClickEnalbed = false;
							ConnectedActivity.closeCurrentScreen(ConnectedActivity.this);
						} else {
							setDetails();
							getOptionIcon();
							String sid = MVPhoneCommands.getActiveSessionID();
							if (sid != null) {
								updateContactInfo(sid);
							}
							PhApp.addCurrentCallToDB = true;
						}
					}
				});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_layout);
		Log.d(TAG, "onCreate()");
		WifiManagmentManager.getInstance().onStartCall();
		EmergencyVoipManager.getInstance().onStartCall();
		this.savedInstanceState = savedInstanceState;

		// The callbacks are registered early in onCreate, and the terminatedCallFlag check further
		// down catches a call that ended before they were in place.
		PhApp.setCurrentActivity(this);
		CallBackHandler.registerTerminatedCallCallBack(terminatedCallCallBack);
		AudioEngineConnection
				.registerChannelNotActiveCallback(channelNotActiveCallback);

		AudioRTPSession
				.registerChannelQualityOfServiceCallback(channelQualityOfServiceCallback);
		AcAudioManager.getInstance().registerAvailableAudioRoutesChangedCallback(
				availableAudioRoutesChanged);
		AcAudioManager.getInstance().registerCurrentAudioRouteChanged(
				currentAudioRouteChanged);
		CallBackHandler.registerConnectivityChangeCallback(connectivityChangeCallback);
		cla.setCallQuality(R.drawable.call_quality_4);
		setCallState(BaseCallActivity.ScreenType.CONNECTED);
		dialNumbersLayout = findViewById(R.id.dial_numbers_layout);
		releaseActiveCallLock();

		if (PicoUtils.getStringBoolean(R.string.use_power_lock_in_call)) {
			// Held for the call and released in closeCurrentScreen once no session remains.
			LockManager.acquireActiveCallLock();
		}

		// Contact info is only set up here when there is exactly one session.
		if (MVPhoneCommands.getSessions().size() == 1) {
			initContactInfo(getCurrentPhoneNumber());
		}

		initCallButtons();
		updateButtonsState();
		NotificationUtils.getInstance().removeRegisterState();

		if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor) && !useVideoView) {
			// Released before acquiring so an earlier hold is not left in place alongside the new
			// one.
			LockManager.releaseProximitySensorScreenLock();
			LockManager.acquireProximitySensorScreenLock();
		}
		// Double checks if the call is terminated or not while we are in the
		// onCreate stage.
		if (MVPhoneCommands.terminatedCallFlag)
			closeCurrentScreen(this);

		// The speaker extra simulates a tap on the speaker button, reusing its click handling
		// instead of switching the route directly.
		boolean speakerOn = getIntent().getBooleanExtra(SPEAKER_ON, false);
		Log.d("aaa", "onCreate speakerOn " + speakerOn);
		if (speakerOn)
			speakerButton.callOnClick();

		// Stopped again in onDestroy.
		CallForegroundService.startService(this);

		Log.d(TAG, "end of onCreate()");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles the speaker extra when a new intent reaches the activity while it is already
		// running.
		boolean speakerOn = intent.getBooleanExtra(SPEAKER_ON, false);
		Log.d("aaa", "onNewIntent speakerOn " + speakerOn);
		if (speakerOn)
			speakerButton.callOnClick();

	}

	/**
	 * Does nothing while any session remains. With the screen on it finishes at once; with the
	 * screen off it sets executeFinish so onResume finishes it later.
	 */
	public static void closeCurrentScreen(BaseToolbarActivity activity) {
		if (!MVPhoneCommands.getSessions().isEmpty())
			return;
		NotificationUtils.getInstance().removeNotificationCall();
		RingManager.restoreMusic();
		LockManager.releaseActiveCallLock();
		Log.d(TAG, "closeCurrentScreen() - no active call - finish()");
		PowerManager pm = (PowerManager) AndroidAdapter.getContext().getSystemService(
				Context.POWER_SERVICE);
		if (pm.isScreenOn()) {
			LockManager.releaseProximitySensorScreenLock();

			activity.finish();
		} else
			// finish later, when the screen is resumed
			activity.executeFinish = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pending incoming call is handled first, then a deferred finish. Next, a screen with no
		// active call outside push mode is closed. Otherwise the proximity lock and audio routes
		// are refreshed.
		if (MVPhoneCommands.isIncomingCall() && IncomingCallActivity.active) {
			Log.d(TAG, "restart incoming call ");
			Intent intent = new Intent(AndroidAdapter.getContext(),
					IncomingCallActivity.class);
			startActivity(intent);
		} else if (executeFinish) {
			LockManager.releaseProximitySensorScreenLock();
			finish();
		} else if (!MVPhoneCommands.isActiveCall() && !Prefs.getPushModeCallState()) {
			Log.i(TAG, "no active call in onresume");
			closeCurrentScreen(this);
		} else {
			// re-acquire the proximity screen lock when the screen is resumed
			if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor) && !useVideoView)
				LockManager.acquireProximitySensorScreenLock();
			updateAudioRoutes();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("Connected", "connected screen key down code: " + keyCode
				+ " event: " + event);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes the keypad when it is shown and restores the video layout in video
			// calls. Otherwise the task moves to the background without ending the call.
			if (dtmfVisible) {
				if (dtmfButton != null)
					dtmfButton.setSelected(false);
				if (useVideoView) {
					LinearLayout videoLayout = (LinearLayout) findViewById(R.id.video_layout);
					videoLayout.setVisibility(View.VISIBLE);
				}
				closeDtmfView(useVideoView);
				setCurrectLayout();
			} else {
				moveTaskToBack(true);
			}
			return true;

		}
		// Other keys are left unhandled.
		return false;
	}

	/**
	 * 
	 * @param volumePercentage
	 *            integer beetween 0 to 100
	 * @return the audio engine volume for the given percentage
	 * @throws Exception
	 */
	private int getAudioEngineVolumeIntFromPercentage(int volumePercentage)
			throws Exception {
		// Maps a percentage onto the engine's min..max scale and stores the percentage actually
		// reached. Example: min -5 and max 5 give a range of 11. Then 50% gives 5.5, which rounds
		// to 6, and 6 minus 5 is volume 1; the stored value is (5+1)/11*100 = 54.
		IAudioEngineService callService = AudioEngineConnection.getService();
		if (null == callService) {
			Log.e(TAG, "cannot change volume, service is crashed");
			throw new Exception("cannot change volume");
		}
		try {
			int max = callService.getMaxVolume();
			int min = callService.getMinVolume();
			double range = Math.abs(max) + Math.abs(min) + 1;
			double convertedVolume = (volumePercentage / 100.0) * range;
			int volume = (int) Math.round(convertedVolume) - Math.abs(min);
			// Clamping keeps the edges in range: 100% gives 11 - 5 = 6, which is clamped to max 5.
			if (volume < min) {
				volume = min;
			} else if (volume > max) {
				volume = max;
			}
			// Recomputed from the clamped volume, so the stored value matches the engine level
			// rather than the requested percentage.
			volumePercentage = (int) (((double) (Math.abs(min) + volume) / (double) range) * 100);
			Log.d(TAG, "change Audio Engine Volumee to: " + volume + " range ("
					+ min + "..." + max + ") = " + volumePercentage + "%");
			Prefs.setInCallAudioEngineVolume(volumePercentage);
			return volume;
		} catch (RemoteException e) {
			// A remote failure is rethrown as a plain Exception, the same type thrown for a
			// missing service.
			throw new Exception(e);
		}
	}
	
	/**
	 * Hangup errors are logged and swallowed, and true is still returned once an active call was
	 * found. false means no active call, leaving the key's default action to the caller.
	 */
	boolean actionEndCall() {
		if (MVPhoneCommands.isActiveCall()) {
			Log.d(TAG, "KEYCODE_ENDCALL during active call - Hangup");
			try {
				hangup();
				NotificationUtils.getInstance().removeNotificationCall();
			} catch (Throwable e) {
				Log.e(TAG, "hangup error", e);
			}
			return true;
		}
		Log.d(TAG, "KEYCODE_ENDCAll and no incoming/active call - default action");
		return false;
	}

	@Override
	protected void onDestroy() {

		Log.d(TAG, "ondesttroy");
		// The popup is closed before the callbacks are unregistered, so it does not outlive the
		// activity.
		closeQosErrorPopup();
		CallBackHandler.unregisterTerminatedCallCallBack(terminatedCallCallBack);
		AudioEngineConnection
				.unregisterChannelNotActiveCallback(channelNotActiveCallback);
		AudioRTPSession
				.unregisterChannelQualityOfServiceCallback(channelQualityOfServiceCallback);
		AcAudioManager.getInstance().unregisterAvailableAudioRoutesChangedCallback(
				availableAudioRoutesChanged);
		AcAudioManager.getInstance().unregisterCurrentAudioRouteChanged(
				currentAudioRouteChanged);
		CallBackHandler.unregisterConnectivityChangeCallback(connectivityChangeCallback);
		super.onDestroy();
		NotificationUtils.getInstance().removeNotificationCall();
		CallForegroundService.stopService(this);

		// After a push-mode call, the app is marked closed if the call was not taken in the
		// foreground. Otherwise push mode and the foreground flag are cleared and the settings are
		// reinitialised. In both branches the notification's register state is reset from the
		// current registration.
		if (Prefs.getPushModeCallState()) {
			Prefs.setPushModeCallState(false);
			// make sure the notification will be correct after the call
			// according to MVPhone state
			NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
			if (!Prefs2.getBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND))
				Prefs.setAppOpen(false); // push call ended - mark the app
											// as closed
			else {
				// the push call was taken in foreground
				Prefs.setPushMode(false);
				Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, false);
				LoginManager.initClrwSettings(); // to make sure that we are
													// using correct settings
													// after push call
			}
		} else {
			// make sure the notification will be correct after the call
			// according to MVPhone state
			NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
		}
	}

	private void executeQosIndicationError() {
		// Sound and vibration follow the device ring and vibrate settings independently of each
		// other. The tone uses the out-of-call speaker state.
		if (Prefs.getDeviceRingState() == RingManager.DeviceRingState.RING_ENABLED) {
			RingManager.startRingingMP("poor_call_quality.wav", false,
					AcAudioManager.getInstance().getOutOfCallSpeakerState());
		}
		if (Prefs.getDeviceVibrateState() == RingManager.DeviceVibrateState.VIBRATE_ENABLED) {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(40);
		}
	}

	private void showQosErrorPopup() {
		// Only one popup is shown at a time: a failure while one is open does nothing.
		if (popupDialog != null)
			return;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeQosErrorPopup();
				// Dismissing the popup restarts the rate-limit interval from now.
				Prefs.setLastQosErrorMessageTime(new Date().getTime());
			}
		};

		final String title = getString(R.string.low_quality_popup_title);
		final String msg = getString(R.string.low_quality_popup_msg);
		final String okOption = getString(R.string.low_quality_popup_ok);
		popupDialog = GUIUtils.createAlertDialog(this, title, msg, okListener, okOption,
				null, null, getPopUpErrorIcon());
	}

	private void closeQosErrorPopup() {
		if (popupDialog != null) {
			popupDialog.cancel();
			// Cleared so that showQosErrorPopup can create a new popup next time.
			popupDialog = null;
		}
	}

	/**
	 * Logs each proximity change, along with whether the reading is CLOSE.
	 */
	class ProximityChange implements ProximitySensor.ProximityChangeListener {

		@Override
		public void onProximityChanged(ProximitySensor.SensorValue value, float distance) {
			Log.d(TAG, "proximity=" + distance
					+ " buttons disabled = "
					+ (value == ProximitySensor.SensorValue.CLOSE));
		}

		private void setEnableCallButtons(boolean enableCallButtins) {
			dialNumbersLayoutEnable = enableCallButtins;
			buttonClickEnalbed = enableCallButtins;

		}
	}

}
