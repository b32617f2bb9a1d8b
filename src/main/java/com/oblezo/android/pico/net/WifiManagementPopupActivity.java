/*
 * Shows a prompt for one Wi-Fi network, delivered as a serialized WifiManagmentItem extra, so the
 * user can allow or decline it. Allowing enables the network through WifiManagmentManager's
 * WifiManager and records ALLOWED; declining disables it and records DECLINED. While the prompt is
 * up, an RTC_WAKEUP alarm is set to broadcast to NetworkBlackListReceiver after
 * WifiManagmentManager's popup duration, and each new prompt replaces the earlier alarm. A later
 * intent can close the prompt or swap in another network, and a static dialog confirms a reset of
 * WifiManagmentManager.
 */
package com.oblezo.android.pico.net;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;

public class WifiManagementPopupActivity extends Activity {

	private AlertDialog dialog;
	/**
	 * Intent extra keys: the network to prompt about and a boolean asking to close the prompt;
	 * POPUP_ALARM_ID serves as the data URI that identifies the timeout alarm.
	 */
	public static final String POPUP_NETWORK_ITEM = "POPUP_NETWORK_ITEM";
	public static final String POPUP_CANCEL = "POPUP_CANCEL";
	public static final String POPUP_ALARM_ID = "POPUP_ALARM_ID";
	private static final String TAG = "WifiManagmentManager";

	private WifiManagmentItem network;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PhApp.setCurrentActivity(this);
		WifiManagmentItem network = (WifiManagmentItem) getIntent()
				.getSerializableExtra(POPUP_NETWORK_ITEM);
		android.util.Log.d(TAG, "onCreate popup " + network);
		// An intent without a network has nothing to show, so the activity closes at once.
		if (network != null) {
			setPopup(network);
		} else {
			finish();
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		android.util.Log.d(TAG, "onNewIntent popup");
		if(intent.getBooleanExtra(POPUP_CANCEL, false)){
			android.util.Log.d(TAG, "removePopup");
			removePopup();
		}
		WifiManagmentItem network = (WifiManagmentItem) intent
				.getSerializableExtra(POPUP_NETWORK_ITEM);
		if (network != null) {
			android.util.Log.d(TAG, "resetPopup " + network);
			resetPopup(network);
		} else {
			android.util.Log.d(TAG, "popup finish");
			finish();
		}
	}

	/**
	 * Reuses the showing dialog, replacing its title and message for the new network, and restarts
	 * the timeout alarm from now.
	 */
	private void resetPopup(WifiManagmentItem network) {
		this.network = network;
		dialog.setTitle(WifiManagmentManager.fixString(this.network,
				R.string.hotspot_blocked_popup_title));
		dialog.setMessage(WifiManagmentManager.fixString(this.network,
				R.string.hotspot_blocked_popup_msg));
		setPopupAlarm();
	}

	/**
	 * The network must be stored before makeDialog, since its texts and button handlers read
	 * this.network.
	 */
	private void setPopup(WifiManagmentItem network) {
		this.network = network;
		setPopupAlarm();
		makeDialog();
	}

	private void makeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(WifiManagmentManager.fixString(this.network,
				R.string.hotspot_blocked_popup_title));
		builder.setMessage(
				WifiManagmentManager.fixString(this.network,
						R.string.hotspot_blocked_popup_msg))
				.setPositiveButton(
						WifiManagmentManager.fixString(this.network,
								R.string.hotspot_blocked_popup_allow),
						new DialogInterface.OnClickListener() {
							// removePopup runs first, so the dialog is cancelled, the cancel
							// listener finishes the activity and the alarm is dropped;
							// enableNetwork gets false, so other networks stay enabled, and
							// nothing changes without a WifiManager.
							public void onClick(DialogInterface dialog, int id) {
								android.util.Log.d(TAG, "pressed allow");
								removePopup();
								WifiManager wifiManager = WifiManagmentManager
										.getInstance().getWifiManager();
								if (wifiManager != null) {
									android.util.Log.d(TAG, "set allow "
											+ network.getNetworkId());
									wifiManager.enableNetwork(
											network.getNetworkId(), false);
									WifiManagmentManager
											.getInstance()
											.setState(
													network.getNetworkId(),
													WifiManagmentItem.State.ALLOWED);
								}
							}
						})
				.setNegativeButton(
						WifiManagmentManager.fixString(this.network,
								R.string.hotspot_blocked_popup_decline),
						new DialogInterface.OnClickListener() {
							// Mirrors allow: the prompt and alarm go first, then the network is
							// disabled and marked DECLINED.
							public void onClick(DialogInterface dialog, int id) {
								android.util.Log.d(TAG, "pressed decilne");
								removePopup();
								WifiManager wifiManager = WifiManagmentManager
										.getInstance().getWifiManager();
								if (wifiManager != null) {
									android.util.Log.d(TAG, "set decilne "
											+ network.getNetworkId());
									wifiManager.disableNetwork(network.getNetworkId());
									WifiManagmentManager
											.getInstance()
											.setState(
													network.getNetworkId(),
													WifiManagmentItem.State.DECLINED);
								}
							}
						});
		dialog = builder.create();
		// Any cancellation, by the back key or by removePopup, ends the activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Clearing dialog makes a second call skip the dialog step; the alarm is cancelled even when
	 * no dialog exists.
	 */
	private void removePopup() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		canclePopupAlarm();
	}

	/**
	 * Cancelling first leaves only one pending timeout; the broadcast fires at now plus the popup
	 * duration, so a 60000 ms duration fires one minute after the prompt appears.
	 */
	private void setPopupAlarm() {
		canclePopupAlarm();
		Context context = AndroidAdapter.getContext();
		AlarmManager alaramManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NetworkBlackListReceiver.class);
		intent.setData(Uri.parse(POPUP_ALARM_ID));
		alaramManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ WifiManagmentManager.getInstance().getPopupDuration(),
				PendingIntent.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT));
	}

	/**
	 * Rebuilds an intent with the same receiver class, data URI and request code 0, so the
	 * PendingIntent matches the one from setPopupAlarm and AlarmManager can cancel it.
	 */
	private void canclePopupAlarm() {
		Context context = AndroidAdapter.getContext();
		AlarmManager alaramManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NetworkBlackListReceiver.class);
		intent.setData(Uri.parse(POPUP_ALARM_ID));
		alaramManager.cancel(PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT));
	}

	/**
	 * Only the positive button acts, resetting WifiManagmentManager; the negative button just
	 * closes the dialog.
	 */
	public static void settingsResetPopup(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context
				.getString(R.string.clear_hotspots_popup_title));
		builder.setMessage(
				context.getString(R.string.clear_hotspots_popup_msg))
				.setPositiveButton(
						context.getString(R.string.clear_hotspots_popup_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								WifiManagmentManager.getInstance().reset();
							}
						})
				.setNegativeButton(
						context.getString(R.string.clear_hotspots_popup_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int id) {

							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
