/*
 * Builds the call-details screen: it reads the number from the intent, looks up the address-book
 * contact with that number, then lets the inherited initContactInfo fill the header before a list
 * shows each call's type and time.
 */
package com.oblezo.android.pico.upc;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.fragments.RecentCallsFragment;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContact;

import java.util.Date;

/**
 * The calls with one number (extra PHONE_NUMBER), newest first, under the details of its contact
 * (or of the bare number).
 */
public class CallDetailsActivity extends BaseDetailsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// recentsPhoneNumber and contactId are inherited fields, set here before
		// initContactInfo(false) runs.
		recentsPhoneNumber = getIntent().getStringExtra(RecentCallsFragment.PHONE_NUMBER);
		SyncContact known = AddressBookUtils.getContactsByPhoneNumber(recentsPhoneNumber);
		// With no contact for the number, contactId keeps whatever value the base class gave it.
		if (known != null) {
			contactId = String.valueOf(known.id);
		}
		setContentView(R.layout.call_details);
		initContactInfo(false);

		ListView calls = (ListView) findViewById(R.id.call_details_lv);
		// The calls are read once, when the screen is created.
		calls.setAdapter(new ArrayAdapter<CallEntry>(this, R.layout.call_details_row,
				CallsTable.getInstance().getCallsByPhoneNumber(recentsPhoneNumber)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The ListView reuses rows, so both texts are set on every call.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.call_details_row, parent, false);
				}
				// The time shows as the resource's date pattern followed by 24-hour HH:mm, from
				// startTime taken as epoch milliseconds.
				CallEntry call = getItem(position);
				((TextView) convertView.findViewById(R.id.call_type_tv)).setText(callType(call.callType));
				((TextView) convertView.findViewById(R.id.call_time_tv)).setText(
						DateFormat.format(getString(R.string.date_format) + " HH:mm", new Date(call.startTime)));
				return convertView;
			}
		});
	}

	private String callType(CallEntry.CallType type) {
		switch (type) {
			case INCOMING:
				return getString(R.string.recent_view_incoming_calls);
			case OUTGOING:
				return getString(R.string.recent_view_outgoing_calls);
			// Any type other than INCOMING or OUTGOING is labelled as missed.
			default:
				return getString(R.string.recent_view_missed_calls);
		}
	}

	@Override
	public boolean isContactDetails() {
		return false;
	}
}
