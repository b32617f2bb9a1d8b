/*
 * Runs the dial pad screen. onCreateView binds each pad key to the character at the same index of
 * KEY_TEXT. Every edit goes through editTextAppend or deleteDigit, which share the cursor position
 * and the number field with BaseDialPadHeaderFragment. call places the call through PicoUtils;
 * with an empty field it fills in the last number from CallsTable without calling. handleBundle
 * puts a handed-over number in the field, and onKeyDown feeds hardware keys through the same paths
 * as the pad.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallsTable;

/**
 * The dial pad: digits typed on its keys (0 held gives +) go into the number at the cursor, the
 * header above finds the contacts that match, the call key calls the number. With no number the
 * call key brings back the last number called. A "RemoteUID" argument is put in as the number, and
 * called at once when "StartCall" is set.
 */
public class DialPadFragment extends BaseDialPadHeaderFragment {

	public static final String REMOTE_UID = "RemoteUID";
	public static final String START_CALL = "StartCall";

	/**
	 * Paired by index with KEY_TEXT; for example KEYS[10] is the star key and types '*'.
	 */
	private static final int[] KEYS = {R.id.dialpad_key_0, R.id.dialpad_key_1, R.id.dialpad_key_2, R.id.dialpad_key_3,
			R.id.dialpad_key_4, R.id.dialpad_key_5, R.id.dialpad_key_6, R.id.dialpad_key_7, R.id.dialpad_key_8,
			R.id.dialpad_key_9, R.id.dialpad_key_star, R.id.dialpad_key_pound};

	private static final String KEY_TEXT = "0123456789*#";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentDialPadView = initFragment(inflater, container, savedInstanceState, R.layout.dialpad_fragment);
		callTo = (EditText) fragmentDialPadView.findViewById(R.id.dialpad_number_et);
		// The soft keyboard stays closed, so digits come only from the pad and from hardware keys.
		callTo.setShowSoftInputOnFocus(false);

		for (int i = 0; i < KEYS.length; i++) {
			final String digit = String.valueOf(KEY_TEXT.charAt(i));
			fragmentDialPadView.findViewById(KEYS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editTextAppend(digit);
				}
			});
		}
		fragmentDialPadView.findViewById(R.id.dialpad_key_0).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				editTextAppend("+");
				// Returning true consumes the long press, so the key's click does not also add a
				// '0'.
				return true;
			}
		});
		View delete = fragmentDialPadView.findViewById(R.id.dialpad_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDigit();
			}
		});
		delete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// This is the same call deleteDigit makes once the last digit is gone.
				editTextAppend("");
				return true;
			}
		});
		fragmentDialPadView.findViewById(R.id.dialpad_call_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call();
			}
		});

		initGUI();
		handleBundle(getArguments());
		return fragmentDialPadView;
	}

	private void call() {
		String number = callTo.getText().toString();
		if (number.equals("")) {
			String last = CallsTable.getInstance().getLastCallPhoneNumber();
			// The last number is only put into the field; a second press of the call key places
			// the call.
			if (last != null) {
				editTextAppend(last);
			}
			return;
		}
		PicoUtils.startCalling(getMVActivity(), number);
	}

	/**
	 * Removes the digit before the cursor.
	 */
	private void deleteDigit() {
		String text = callTo.getText().toString();
		// At cursor position 0 there is nothing before the cursor to delete.
		if (textCorsorPosition == 0) {
			return;
		}
		// Cuts the character just before the cursor. "0501" with the cursor at 2 becomes "001",
		// and the cursor moves to 1.
		String newText = text.substring(0, textCorsorPosition - 1) + text.substring(textCorsorPosition);
		// When the last digit goes, the field is updated through editTextAppend("") instead of
		// setText and the header updates below.
		if (newText.equals("")) {
			editTextAppend("");
			return;
		}
		textCorsorPosition--;
		callTo.setText(newText);
		// The country-prefix hint and the smart-dialer matches are refreshed on each change of the
		// number.
		showCountriesPrefix(newText);
		updateSmartDialer(newText);
	}

	@Override
	public void handleBundle(Bundle bundle) {
		String remoteUID = bundle == null ? null : bundle.getString(REMOTE_UID);
		// callTo is null until onCreateView has run, and in that case the number is not put in.
		if (remoteUID != null && callTo != null) {
			editTextAppend("");
			editTextAppend(remoteUID);
			// a call handed over from the native dialer (DialerService) is placed at once, once
			if (bundle.getBoolean(START_CALL)) {
				// The flag is removed from the bundle so that a later handleBundle with the same
				// bundle does not call again.
				bundle.remove(START_CALL);
				call();
			}
		}
	}

	@Override
	public void onForeground() {
	}

	@Override
	public void onBackground() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		char key = event.getNumber();
		// event.getNumber gives the character the key stands for. Digits, '*', '#' and '+' go into
		// the number.
		if (KEY_TEXT.indexOf(key) >= 0 || key == '+') {
			editTextAppend(String.valueOf(key));
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			deleteDigit();
			return true;
		}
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
