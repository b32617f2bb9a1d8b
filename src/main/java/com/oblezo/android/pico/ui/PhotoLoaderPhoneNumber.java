package com.oblezo.android.pico.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The photo of the phone contact that has a number (looked up as the phone looks up a caller).
 */
public class PhotoLoaderPhoneNumber {

	/**
	 * The photo's bytes, or null when no contact with a photo has the number.
	 */
	public byte[] loadPhoto(String number) {
		if (number == null || number.equals("")) {
			return null;
		}
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		long contactId = -1;
		Cursor cursor = resolver.query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactId = cursor.getLong(0);
			}
			cursor.close();
		}
		if (contactId < 0) {
			return null;
		}
		Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact)) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
