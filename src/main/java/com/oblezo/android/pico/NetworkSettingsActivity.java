package com.oblezo.android.pico;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opens the phone's network settings (Wi-Fi, mobile data), where a connection problem is mended.
 */
public class NetworkSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
		finish();
	}
}
