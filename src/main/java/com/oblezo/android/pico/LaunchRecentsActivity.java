package com.oblezo.android.pico;

import android.app.Activity;
import android.os.Bundle;

import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;

/**
 * Opens the main screen on the recent calls (a missed-call notification's tap).
 */
public class LaunchRecentsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.RECENT_CALLS, null);
		finish();
	}
}
