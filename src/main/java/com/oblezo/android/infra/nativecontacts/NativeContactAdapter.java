package com.oblezo.android.infra.nativecontacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.oblezo.android.infra.AndroidAdapter;

/**
 * Reads and writes the phone's own contacts (the Contacts provider): photos by photo id and the
 * starred flag.
 */
public class NativeContactAdapter {

	private static NativeContactAdapter instance;

	/** The MIME type of a new contact for the system's "insert contact" screen. */
	public final String CONTACT_CONTENT_ITEM_TYPE = ContactsContract.RawContacts.CONTENT_TYPE;

	public static synchronized NativeContactAdapter getInstance() {
		if (instance == null) {
			instance = new NativeContactAdapter();
		}
		return instance;
	}

	/**
	 * The photo of the Data row photoId, or null.
	 */
	public byte[] getPhotobyId(long photoId) {
		if (photoId <= 0) {
			return null;
		}
		Cursor cursor = AndroidAdapter.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
				ContactsContract.Data._ID + " = ?", new String[]{String.valueOf(photoId)}, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stars or unstars the contact.
	 */
	public void setFavoriteEnabled(long contactId, boolean favorite) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
		AndroidAdapter.getContext().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
				ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(contactId)});
	}
}
