/*
 * Hosts the home screen's inner fragment, a DialPadFragment or a VocaFragment, inside
 * R.id.frame_layout. handleBundle picks the state: a state passed in the bundle wins, otherwise
 * the one saved in Prefs2 is used. The chosen state is written back so it becomes the default next
 * time. Foreground and background events are forwarded to the current child.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.voca.VocaFragment;
import com.oblezo.mvutil.Log;

import java.io.Serializable;

/**
 * This Fragment represents the home page of the app. The inner fragment
 * (Dialpad or Voca) is chosen by the "state" argument, or else by the saved
 * preference.
 */
public class StartFragment extends BaseFragment {

	private static final String TAG = "StartFragment";

	public static final String STATE = "state";

	private BaseFragment currentFragment;

	private StartFragmentState currentFragmentState = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View initFragment = initFragment(inflater, container, savedInstanceState, R.layout.start_fragment);

		Bundle arguments = getArguments();
		handleBundle(arguments);
		return initFragment;
	}

	@Override
	public void handleBundle(Bundle bundle) {

		StartFragmentState fragmentState = null;

		if (bundle != null) {
			// A RemoteUID in the bundle is handed to a dial pad that is already shown, before any
			// replacement below.
			if (currentFragment != null) {
				String remoteUID = bundle.getString("RemoteUID");

				if ((remoteUID != null) && (currentFragment instanceof DialPadFragment)) {
					currentFragment.handleBundle(bundle);
				}
			}

			Serializable serializable = bundle.getSerializable(STATE);
			if (serializable != null) {
				fragmentState = (StartFragmentState) serializable;
			}
		}

		Log.d(TAG, "fragmentState1: " + fragmentState);

		// Example: with no bundle and a saved VOCA preference, fragmentState becomes VOCA here.
		if (fragmentState == null) {
			fragmentState = (StartFragmentState) Prefs2.getEnum(Prefs2.PEF.START_FRAGMENT_STATE);
		}

		Log.d(TAG, "fragmentState2: " + fragmentState);
		// When the state is unchanged, the method returns early. For example, a second call with
		// VOCA while VOCA is shown keeps the existing child and its arguments.
		if (currentFragmentState == fragmentState) {
			return;
		}

		BaseFragment fragment_ = null;
		switch (fragmentState) {
		case DIALPAD:

			fragment_ = new DialPadFragment();

			Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragmentState.DIALPAD);

			break;

		case VOCA:

			fragment_ = new VocaFragment();

			Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragmentState.VOCA);
			break;

		default:
			break;
		}

		// Put arguments
		fragment_.setArguments(bundle);
		currentFragment = fragment_;

		FragmentTransaction replace = getMVActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_layout, fragment_, null);

		// Replacements are not added to the back stack.
		replace.commit();

		// Set only after commit is called, so the early-return check compares against the child
		// that was actually placed.
		currentFragmentState = fragmentState;
	}

	@Override
	public void onForeground() {
		// Delegates to the current child; before the first handleBundle there is no child and
		// nothing happens.
		if (currentFragment != null) {
			currentFragment.onForeground();
		}
	}

	@Override
	public void onBackground() {
		if (currentFragment != null) {
			currentFragment.onBackground();
		}
	}

	public enum StartFragmentState {
		DIALPAD, VOCA;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		return menu;
	}

}
