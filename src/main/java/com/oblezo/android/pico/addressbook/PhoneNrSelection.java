package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.content.Intent;

import com.oblezo.android.pico.keypad.SyncContact;

/**
 * Choosing one of a contact's numbers for the screen that asked for it: the screen gets the number
 * and the contact's id as its result and closes. An empty number (cancelled) leaves it open.
 */
public abstract class PhoneNrSelection {

	public static final String PHONE_NUMBER = "phone_number";
	public static final String CONTACT_ID = "contact_id";

	public interface PhoneNrSelectionInterface {
		void createSelectPhoneNrDialog(Activity activity, SyncContact contact);
	}

	public void returnPhoneNrSelected(Activity activity, SyncContact contact, String number, int resultCode) {
		if (number == null || number.equals("")) {
			return;
		}
		Intent data = new Intent();
		data.putExtra(PHONE_NUMBER, number);
		data.putExtra(CONTACT_ID, contact.id);
		activity.setResult(resultCode, data);
		activity.finish();
	}
}
