package com.oblezo.android.pico;

import android.os.Bundle;

import com.oblezo.android.pico.fragments.ContactListFragment;

/**
 * The contact list as a screen of its own, to pick a contact (the intent's extras are the list's
 * arguments: "contact_result_type", "screenType"); the pick is the screen's result.
 */
public class ContactListStandAloneActivity extends BaseToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_stand_alone);
		if (savedInstanceState == null) {
			ContactListFragment list = new ContactListFragment();
			list.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.contact_list_frame, list).commit();
		}
	}
}
