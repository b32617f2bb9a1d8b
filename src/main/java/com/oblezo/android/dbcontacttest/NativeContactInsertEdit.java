/*
 * Turns a NativeContactObject into one ContentProviderOperation batch for the contacts provider
 * and applies it. addContact inserts a raw contact under the given account, ties every data row to
 * it by back reference to operation 0, then looks up the aggregate contact id. editContact works
 * on the contact's stored raw id and picks insert, update or delete for each row through
 * rowOperation. Both paths share the phone, e-mail and address row builders and
 * addOrganizationWebPhoto. Failures of the batch are logged, not thrown.
 */
package com.oblezo.android.dbcontacttest;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

/**
 * Writes a NativeContactObject to the phone's contacts: a new contact in one batch, or the rows
 * of an existing one that were edited, added or deleted.
 */
public class NativeContactInsertEdit {

	private static final String TAG = "NativeContactInsertEdit";

	/**
	 * @return the id of the new contact, or -1 if it could not be written
	 */
	public static long addContact(NativeContactObject contact, byte[] photo, String accountName, String accountType) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This insert must stay first, because every other row refers back to its result at index
		// 0 for RAW_CONTACT_ID.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName)
				.build());
		// The name row is always written, even when all name parts are null.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
				.withValue(StructuredName.GIVEN_NAME, contact.getNameGiven())
				.withValue(StructuredName.FAMILY_NAME, contact.getNameFamily())
				.build());
		for (NativePhoneNumber phone : contact.getPhones()) {
			// When adding, only the deleted flag counts; _id and edited are ignored, since every
			// row is new.
			if (!phone.deleted) {
				ops.add(phoneRow(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0), phone));
			}
		}
		for (NativeEmail email : contact.getEmails()) {
			if (!email.deleted) {
				ops.add(emailRow(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0), email));
			}
		}
		for (NativeAddress address : contact.getAddresses()) {
			if (!address.deleted) {
				ops.add(addressRow(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0), address));
			}
		}
		// -1 makes the company, web and photo rows refer back to the new raw contact as well.
		addOrganizationWebPhoto(ops, contact, photo, -1);
		try {
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			// results[0] belongs to the raw contact insert; its uri ends in the new raw id, so
			// …/raw_contacts/42 gives 42.
			long rawId = ContentUris.parseId(results[0].uri);
			// The raw id is stored on the contact so a later editContact can select its rows.
			contact.setRawId(rawId);
			// The aggregate contact id is not the raw id, so it is read from the raw contact's
			// row.
			Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID},
					RawContacts._ID + " = ?", new String[]{String.valueOf(rawId)}, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// The finally block still closes the cursor on this early return.
						return cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			// Any exception from the batch or the lookup ends in -1. If the batch applied but the
			// lookup finds no row, -1 is also returned, with rawId already set.
			Log.e(TAG, "addContact", e);
		}
		return -1;
	}

	/**
	 * Writes what changed: the name if nameEdited, each phone, e-mail and address by its
	 * edited/deleted flags (_id -1: a new row), company, title and web page, and the photo (given:
	 * replaced; photoRemoved: removed).
	 */
	public static void editContact(NativeContactObject contact, byte[] photo) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Every selection below uses the raw id, which must already be set on the contact, for
		// example by addContact.
		long rawId = contact.getRawId();
		if (contact.nameEdited) {
			// Updates the raw contact's name row, chosen by raw id and the name MIME type.
			ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
					.withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
							new String[]{String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE})
					.withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
					.withValue(StructuredName.GIVEN_NAME, contact.getNameGiven())
					.withValue(StructuredName.FAMILY_NAME, contact.getNameFamily())
					.build());
		}
		for (NativePhoneNumber phone : contact.getPhones()) {
			ContentProviderOperation.Builder row = rowOperation(phone._id, phone.edited, phone.deleted, rawId);
			if (row != null) {
				// A delete carries no values. Inserts and updates get all of the phone's columns,
				// whether they changed or not.
				ops.add(phone.deleted ? row.build() : phoneRow(row, phone));
			}
		}
		for (NativeEmail email : contact.getEmails()) {
			ContentProviderOperation.Builder row = rowOperation(email._id, email.edited, email.deleted, rawId);
			if (row != null) {
				ops.add(email.deleted ? row.build() : emailRow(row, email));
			}
		}
		for (NativeAddress address : contact.getAddresses()) {
			ContentProviderOperation.Builder row = rowOperation(address._id, address.edited, address.deleted, rawId);
			if (row != null) {
				ops.add(address.deleted ? row.build() : addressRow(row, address));
			}
		}
		// Company and web rows are always deleted, then added again below from the current values,
		// so clearing a field removes its row.
		for (String mimeType : new String[]{Organization.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE}) {
			ops.add(deleteRows(rawId, mimeType));
		}
		// The photo row is replaced only when a new photo is given or removal was asked for;
		// otherwise it is left as is.
		if (photo != null || contact.photoRemoved) {
			ops.add(deleteRows(rawId, Photo.CONTENT_ITEM_TYPE));
		}
		// The batch applies in list order, so these inserts come after the deletes above.
		addOrganizationWebPhoto(ops, contact, photo, rawId);
		try {
			AndroidAdapter.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(TAG, "editContact", e);
		}
	}

	/**
	 * The operation for one data row by its flags, or null if it stays as it is.
	 */
	private static ContentProviderOperation.Builder rowOperation(long id, boolean edited, boolean deleted, long rawId) {
		// A row not yet in the provider is inserted unless it is marked deleted; an entry added
		// and then deleted needs no operation.
		if (id == -1) {
			return deleted ? null : ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, rawId);
		}
		String[] args = {String.valueOf(id)};
		if (deleted) {
			return ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(Data._ID + " = ?", args);
		}
		// An existing row that is neither edited nor deleted gives null and stays untouched.
		// Example: id 17 with edited gives an update of _id 17; id 17 with deleted gives a delete,
		// whatever edited says.
		return edited ? ContentProviderOperation.newUpdate(Data.CONTENT_URI).withSelection(Data._ID + " = ?", args) : null;
	}

	private static ContentProviderOperation deleteRows(long rawId, String mimeType) {
		return ContentProviderOperation.newDelete(Data.CONTENT_URI)
				.withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[]{String.valueOf(rawId), mimeType})
				.build();
	}

	private static ContentProviderOperation phoneRow(ContentProviderOperation.Builder row, NativePhoneNumber phone) {
		// Phone.LABEL takes the custom label, which may be null when the type code alone names the
		// number.
		return row.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, phone.getNumber())
				.withValue(Phone.TYPE, phone.getPhoneType())
				.withValue(Phone.LABEL, phone.getTypeStr())
				.build();
	}

	private static ContentProviderOperation emailRow(ContentProviderOperation.Builder row, NativeEmail email) {
		return row.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
				.withValue(Email.DATA, email.getEmail())
				.withValue(Email.TYPE, email.getEmailType())
				.withValue(Email.LABEL, email.getTypeStr())
				.build();
	}

	private static ContentProviderOperation addressRow(ContentProviderOperation.Builder row, NativeAddress address) {
		return row.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(StructuredPostal.FORMATTED_ADDRESS, address.getFullAddress())
				.withValue(StructuredPostal.TYPE, address.getAddressType())
				.withValue(StructuredPostal.LABEL, address.getTypeStr())
				.build();
	}

	/**
	 * Company and title, web page and photo as new rows: of the new raw contact (rawId -1, the
	 * batch's first operation) or of rawId.
	 */
	private static void addOrganizationWebPhoto(ArrayList<ContentProviderOperation> ops, NativeContactObject contact, byte[] photo, long rawId) {
		// An organization row is made when either company or title has text; the other may be
		// null.
		if (notEmpty(contact.getCompany()) || notEmpty(contact.getCompanytitle())) {
			ops.add(newRow(rawId).withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, contact.getCompany())
					.withValue(Organization.TITLE, contact.getCompanytitle())
					.build());
		}
		if (notEmpty(contact.getWeb())) {
			ops.add(newRow(rawId).withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
					.withValue(Website.URL, contact.getWeb())
					.build());
		}
		if (photo != null) {
			ops.add(newRow(rawId).withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, photo)
					.build());
		}
	}

	private static ContentProviderOperation.Builder newRow(long rawId) {
		ContentProviderOperation.Builder row = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		// rawId -1 means the raw contact being inserted at index 0 of the same batch.
		return rawId == -1 ? row.withValueBackReference(Data.RAW_CONTACT_ID, 0) : row.withValue(Data.RAW_CONTACT_ID, rawId);
	}

	private static boolean notEmpty(String text) {
		// null and "" both count as empty; text made only of spaces does not.
		return text != null && !text.equals("");
	}
}
