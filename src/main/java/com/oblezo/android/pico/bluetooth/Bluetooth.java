/*
 * Keeps one Bluetooth adapter and one AudioManager in static fields and uses them to route call
 * audio over Bluetooth SCO, or only to switch the audio mode when A2DP is already active. init
 * fills the fields, and enable, close and isA2dpEnabled work on them afterwards. enable and close
 * do nothing while the AudioManager is null, but isA2dpEnabled reads it directly, so init must run
 * first. closeBluetoothObject turns SCO off and clears both fields, so the next init fetches them
 * again.
 */
package com.oblezo.android.pico.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.util.Iterator;
import java.util.Set;

public class Bluetooth {

	public static String TAG = "Bluetooth";

	private static BluetoothAdapter bluetoothAdapter;
	private static AudioManager audioManager;
	public static boolean enable = false;

	public static void init() {
		// Both fields are fetched only while the adapter is null, so repeated calls do nothing. If
		// the device has no adapter, the next call fetches both again.
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
		}
	}

	public static void enable(boolean enable) {
		if (audioManager == null) {
			return;
		}
		Bluetooth.enable = enable;
		Log.d(TAG, "enable bluetooth: " + enable);

		// With A2DP on, only the audio mode changes. Otherwise enabling starts the SCO link and
		// routes audio to it, and disabling stops SCO and then resets the mode to normal.
		if (enable) {
			if (audioManager.isBluetoothA2dpOn()) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				audioManager.startBluetoothSco();
				audioManager.setBluetoothScoOn(enable);
			}
		} else {
			Log.d(TAG, "disable bluetooth");
			if (audioManager.isBluetoothA2dpOn()) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			} else {
				audioManager.stopBluetoothSco();
				audioManager.setBluetoothScoOn(enable);
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
	}

	public static boolean isA2dpEnabled() {
		enable = audioManager.isBluetoothA2dpOn();
		return enable;
	}

	public static void close() {

		if (audioManager != null) {
			// SCO is turned off only when A2DP is not routing audio; with A2DP on, only the mode
			// is reset.
			if (!audioManager.isBluetoothA2dpOn()) {
				enable(false);
			} else {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
	}

	/**
	 * Returns true only when the adapter exists, is switched on, and at least one bonded device
	 * either offers the rendering service or has a car-audio, handsfree or wearable-headset class.
	 * An empty bonded set gives false.
	 */
	public static boolean isAvailable() {
		if (bluetoothAdapter == null) {
			return false;
		}

		if (!bluetoothAdapter.isEnabled()) {
			return false;
		}

		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		Iterator<BluetoothDevice> iterator = pairedDevices.iterator();

		while (iterator.hasNext()) {
			BluetoothDevice btDevice = iterator.next();
			// Loop through paired devices

			BluetoothClass bluetoothClass = btDevice.getBluetoothClass();
			// Devices that report no class are skipped.
			if (bluetoothClass != null) {
				if (bluetoothClass.hasService(BluetoothClass.Service.RENDER)
						|| bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
								|| bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
								|| bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Calls init itself, so it works before any other setup. Any exception leaves the result
	 * false.
	 */
	public static boolean isSupported() {
		init();
		Boolean isSupported = false;
		try {
			isSupported = audioManager.isBluetoothScoAvailableOffCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSupported;
	}

	public static void closeBluetoothObject() {

		if (audioManager != null) {
			enable(false);
		}

		bluetoothAdapter = null;
		audioManager = null;
	}

}
