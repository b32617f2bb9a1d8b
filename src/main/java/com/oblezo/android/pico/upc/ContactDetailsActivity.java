package com.oblezo.android.pico.upc;

import android.os.Bundle;

import com.oblezo.android.pico.R;

/**
 * A contact's details (extra CONTACT_ID, JID or CONTACT_SOCIAL_ID): name, photo, company, web page,
 * favourite, call, video call, chat and invitations, as BaseDetailsActivity shows them.
 */
public class ContactDetailsActivity extends BaseDetailsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_details);
		initContactInfo(true);
	}

	@Override
	public boolean isContactDetails() {
		return true;
	}
}
