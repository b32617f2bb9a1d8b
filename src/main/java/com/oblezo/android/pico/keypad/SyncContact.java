/*
 * Holds one synced contact row and converts it to and from the ContentValues and DBColumn lists
 * that the DB base classes read and write. Its numbers, e-mails and addresses are loaded from
 * their tables the first time a getter is called, and the loaded list is then kept; if the contact
 * was built from a native one, those lists are already filled and no load happens. setSyncStatus
 * goes through those getters, so it stamps the same status string onto every child object held in
 * memory. Equality and the hash code use only the native contact id.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.List;

/**
 * A phone contact as the app keeps it in SyncContactsTable: the native contact id, name (and its
 * keypad digits for the smart dialer), photo id, chat jid ("" for none), the hash of its native
 * data and its sync status. Its numbers, e-mails and addresses come from the other Sync tables
 * unless it was just made from a native contact.
 */
public class SyncContact extends DBObject {

	public long id;
	public String displayName;
	public long photoId;
	public String xmppJid = "";
	public long hash;
	public boolean favorite;
	public String company;
	public String job;
	public String web;
	public boolean isGroup;
	/**
	 * Kept as the enum's name string; setValues copies the column text back without checking it
	 * against the enum.
	 */
	private String syncStatus = BaseSyncContacts.SyncStatus.none.name();

	List<SyncPhonesTable.SyncPhone> phones;
	List<SyncEmailsTable.SyncEmail> emails;
	List<SyncAddressesTable.SyncAddress> addresses;

	public List<SyncPhonesTable.SyncPhone> getPhones() {
		// A null list means it has not been loaded yet. Once a list is loaded it is cached, so
		// later changes to the table are not seen by this object.
		if (phones == null) {
			phones = SyncPhonesTable.getInstance().getPhones(id);
		}
		return phones;
	}

	public List<SyncEmailsTable.SyncEmail> getEmails() {
		if (emails == null) {
			emails = SyncEmailsTable.getInstance().getEmails(id);
		}
		return emails;
	}

	public List<SyncAddressesTable.SyncAddress> getAddresses() {
		if (addresses == null) {
			addresses = SyncAddressesTable.getInstance().getAddresses(id);
		}
		return addresses;
	}

	public byte[] getPhoto() {
		return NativeContactAdapter.getInstance().getPhotobyId(photoId);
	}

	/**
	 * The status of the contact and of its numbers, e-mails and addresses.
	 */
	public void setSyncStatus(BaseSyncContacts.SyncStatus status) {
		// Only the in-memory objects change, and nothing is written until the contact and its
		// child lists are stored. On a contact read from the table, the getters below query the
		// child tables first.
		syncStatus = status.name();
		for (SyncPhonesTable.SyncPhone phone : getPhones()) {
			phone.syncStatus = syncStatus;
		}
		for (SyncEmailsTable.SyncEmail email : getEmails()) {
			email.syncStatus = syncStatus;
		}
		for (SyncAddressesTable.SyncAddress address : getAddresses()) {
			address.syncStatus = syncStatus;
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(SyncContactsTable.CONTACT_ID, id);
		values.put(SyncContactsTable.DISPLAY_NAME, DBBaseTable.turnStrToEmpty(displayName));
		// NAME_DIGITS is derived from the name on every write and is never read back by setValues,
		// so it always follows DISPLAY_NAME.
		values.put(SyncContactsTable.NAME_DIGITS, CharacterConvertor.getInstance().getNumberFromString(displayName));
		values.put(SyncContactsTable.PHOTO_ID, photoId);
		values.put(SyncContactsTable.XMPP_JID, DBBaseTable.turnStrToEmpty(xmppJid));
		values.put(SyncContactsTable.HASH, hash);
		// Booleans are stored as 1 or 0, and setValues turns them back with intToBoolean.
		values.put(SyncContactsTable.FAVORITE, favorite ? 1 : 0);
		values.put(SyncContactsTable.COMPANY, company);
		values.put(SyncContactsTable.JOB, job);
		values.put(SyncContactsTable.WEB, web);
		values.put(SyncContactsTable.IS_GROUP, isGroup ? 1 : 0);
		values.put(SyncContactsTable.SYNC_STATUS, syncStatus);
		return values;
	}

	@Override
	public void setValues(List<DBColumn> columns) {
		for (DBColumn column : columns) {
			String name = column.columnName;
			Object value = column.columnValue;
			// Each cast must match the column type declared in SyncContactsTable.setColumnList:
			// Long for Long.TYPE and Integer for Integer.TYPE. Columns not named here, such as
			// NAME_DIGITS, are skipped.
			if (name.equals("_id")) {
				_id = (Integer) value;
			} else if (name.equals(SyncContactsTable.CONTACT_ID)) {
				id = (Long) value;
			} else if (name.equals(SyncContactsTable.DISPLAY_NAME)) {
				displayName = (String) value;
			} else if (name.equals(SyncContactsTable.PHOTO_ID)) {
				photoId = (Long) value;
			} else if (name.equals(SyncContactsTable.XMPP_JID)) {
				xmppJid = DBBaseTable.turnStrToEmpty((String) value);
			} else if (name.equals(SyncContactsTable.HASH)) {
				hash = (Long) value;
			} else if (name.equals(SyncContactsTable.FAVORITE)) {
				favorite = intToBoolean((Integer) value);
			} else if (name.equals(SyncContactsTable.COMPANY)) {
				company = (String) value;
			} else if (name.equals(SyncContactsTable.JOB)) {
				job = (String) value;
			} else if (name.equals(SyncContactsTable.WEB)) {
				web = (String) value;
			} else if (name.equals(SyncContactsTable.IS_GROUP)) {
				isGroup = intToBoolean((Integer) value);
			} else if (name.equals(SyncContactsTable.SYNC_STATUS)) {
				syncStatus = (String) value;
			}
		}
	}

	@Override
	public DBObject createNewObject() {
		return new SyncContact();
	}

	@Override
	public boolean equals(Object other) {
		// Identity is the native contact id alone, so two objects for the same contact are equal
		// even if their names or statuses differ. The contains and indexOf calls in
		// SyncContactsTable and the list adapter depend on this.
		return other instanceof SyncContact && ((SyncContact) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(id).hashCode();
	}
}
