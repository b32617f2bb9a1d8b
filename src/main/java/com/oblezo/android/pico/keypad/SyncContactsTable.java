/*
 * Keeps the synced copy of the phone's contacts and answers lookups on it by id, jid, phone
 * number, keypad digits or favourite flag. A native contact is written by first building it with
 * getSyncByNative, which fills its child lists in memory, and then calling setEntry, which stores
 * the row and replaces that contact's rows in the phone, e-mail and address tables. markAsDeleted
 * marks a contact deleted by changing its status only. first, getHashList and the list queries add
 * a not-deleted condition, while getName and getJid read by id without it. Phone lookups start in
 * SyncPhonesTable and map each hit back through getContactById.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The phone's contacts as last synced (BaseSyncContacts): one row per native contact, its
 * numbers, e-mails and addresses in the other Sync tables. Contacts marked deleted are left out
 * of every lookup.
 */
public class SyncContactsTable extends DBBaseTable {

	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	public static final String NAME_DIGITS = "NAME_DIGITS";
	public static final String PHOTO_ID = "PHOTO_ID";
	public static final String XMPP_JID = "XMPP_JID";
	public static final String HASH = "HASH";
	public static final String FAVORITE = "FAVORITE";
	public static final String COMPANY = "COMPANY";
	public static final String JOB = "JOB";
	public static final String WEB = "WEB";
	public static final String IS_GROUP = "IS_GROUP";
	public static final String SYNC_STATUS = "SYNC_STATUS";

	/**
	 * This status text is used both to mark rows as deleted and, through notDeleted, to leave them
	 * out of lookups.
	 */
	private static final String DELETED = BaseSyncContacts.SyncStatus.deleted.name();

	private static SyncContactsTable instance;

	public static synchronized SyncContactsTable getInstance() {
		if (instance == null) {
			instance = new SyncContactsTable();
		}
		return instance;
	}

	private SyncContactsTable() {
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(CONTACT_ID, null, Long.TYPE));
		columns.add(new DBColumn(DISPLAY_NAME, null, String.class));
		columns.add(new DBColumn(NAME_DIGITS, null, String.class));
		columns.add(new DBColumn(PHOTO_ID, null, Long.TYPE));
		columns.add(new DBColumn(XMPP_JID, null, String.class));
		columns.add(new DBColumn(HASH, null, Long.TYPE));
		columns.add(new DBColumn(FAVORITE, null, Integer.TYPE));
		columns.add(new DBColumn(COMPANY, null, String.class));
		columns.add(new DBColumn(JOB, null, String.class));
		columns.add(new DBColumn(WEB, null, String.class));
		columns.add(new DBColumn(IS_GROUP, null, Integer.TYPE));
		columns.add(new DBColumn(SYNC_STATUS, null, String.class));
		return columns;
	}

	@Override
	public String setTableName() {
		return "SyncContactsTable";
	}

	@Override
	public String setContentType() {
		return "SyncContactsTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("SyncContactsTable");
	}

	@Override
	public String setTag() {
		return "SyncContactsTable";
	}

	private StringBuilder byId(long contactId) {
		// getWhereString appends to the builder it is given and returns that same builder, as
		// getContacts relies on when it ignores the return value.
		return getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId));
	}

	private StringBuilder notDeleted(StringBuilder where, boolean and) {
		// When and is true, the test is joined with AND onto a condition already in the builder;
		// when false, it starts the clause.
		return getWhereString(where, and, SYNC_STATUS, false, DELETED);
	}

	/**
	 * The contact as made from the native one, with its numbers, e-mails and addresses (not yet
	 * stored) and the jid it has in the table.
	 */
	public SyncContact getSyncByNative(NativeContactObject entry) {
		SyncContact contact = new SyncContact();
		long id = entry.getContactId();
		contact.id = id;
		contact.displayName = entry.getDisplayName();
		contact.photoId = entry.getPhotoId();
		contact.favorite = entry.getFavorite();
		contact.company = entry.getCompany();
		contact.job = entry.getCompanytitle();
		contact.web = entry.getWeb();
		// The jid is read from the stored row, so re-syncing a native contact keeps a jid set
		// earlier by setJid. A contact with no stored row gets "".
		String jid = getJid(id);
		contact.xmppJid = jid == null ? "" : jid;
		// Every child object starts with the none status; setEntry later replaces it through
		// setSyncStatus.
		String status = BaseSyncContacts.SyncStatus.none.name();
		contact.phones = new ArrayList<SyncPhonesTable.SyncPhone>();
		for (NativePhoneNumber phone : entry.getPhones()) {
			SyncPhonesTable.SyncPhone syncPhone = new SyncPhonesTable.SyncPhone(id, phone.getNumber(), phone.getPhoneTypeStr(), status);
			// The E.164 form is computed here so that the stored number can be found by
			// getContactByE164Number.
			syncPhone.numberE164 = AddressBookUtils.ParseNumberToE164(phone.getNumber());
			contact.phones.add(syncPhone);
		}
		contact.emails = new ArrayList<SyncEmailsTable.SyncEmail>();
		for (NativeEmail email : entry.getEmails()) {
			contact.emails.add(new SyncEmailsTable.SyncEmail(id, email.getEmail(), email.getEmailTypeStr(), status));
		}
		contact.addresses = new ArrayList<SyncAddressesTable.SyncAddress>();
		for (NativeAddress address : entry.getAddresses()) {
			contact.addresses.add(new SyncAddressesTable.SyncAddress(id, address.getFullAddress(), address.getAddressTypeStr(), status));
		}
		return contact;
	}

	/**
	 * Stores the native contact (added or modified) with its hash, and its numbers, e-mails and
	 * addresses in place of the old ones.
	 */
	public void setEntry(NativeContactObject entry, long hash, BaseSyncContacts.SyncStatus status) {
		SyncContact contact = getSyncByNative(entry);
		contact.hash = hash;
		// getSyncByNative has already filled the child lists, so setSyncStatus stamps these new
		// objects and does not query the tables.
		contact.setSyncStatus(status);
		insert(contact, byId(contact.id).toString());
		// The old child rows are removed before the new ones are written. In the other order,
		// remove would also delete the rows just stored, since it matches on contact id only.
		SyncPhonesTable.getInstance().remove(contact.id);
		SyncPhonesTable.getInstance().setPhones(contact.getPhones());
		SyncEmailsTable.getInstance().remove(contact.id);
		SyncEmailsTable.getInstance().setEmails(contact.getEmails());
		SyncAddressesTable.getInstance().remove(contact.id);
		SyncAddressesTable.getInstance().setAddresses(contact.getAddresses());
	}

	/**
	 * A contact just added on the phone (AddContactActivity), under its new id.
	 */
	public void setNewContact(NativeContactObject entry, long contactId) {
		// The id must be set before hashing and storing, because setEntry keys the contact row and
		// every child row on it.
		entry.setContactId(contactId);
		setEntry(entry, BaseSyncContacts.makeHash(entry), BaseSyncContacts.SyncStatus.added);
	}

	/**
	 * A contact just edited on the phone (AddContactActivity).
	 */
	public void editContact(NativeContactObject entry) {
		setEntry(entry, BaseSyncContacts.makeHash(entry), BaseSyncContacts.SyncStatus.modified);
	}

	public void setContacts(List<SyncContact> contacts) {
		insert(contacts);
	}

	/**
	 * Removes the rows that carry no hash, which no sync of a native contact writes.
	 */
	public void removeSimpleEntries() {
		deleteDBObject(getWhereString(new StringBuilder(), false, HASH, true, "0"));
	}

	/**
	 * Native contact id to hash, of every contact not deleted.
	 */
	public HashMap<Long, Long> getHashList() {
		HashMap<Long, Long> hashes = new HashMap<Long, Long>();
		// Deleted contacts are left out, so a contact marked deleted has no entry in the returned
		// map.
		for (SyncContact contact : query(notDeleted(new StringBuilder(), false), null)) {
			hashes.put(contact.id, contact.hash);
		}
		return hashes;
	}

	private List<SyncContact> query(StringBuilder where, String sort) {
		List<SyncContact> contacts = new ArrayList<SyncContact>();
		query(new SyncContact(), contacts, where, sort);
		return contacts;
	}

	private SyncContact first(StringBuilder where) {
		SyncContact contact = new SyncContact();
		// The not-deleted test is joined with AND, so the where passed in must already hold a
		// condition. The boolean query fills the given object and reports whether a row was found.
		return query(contact, notDeleted(where, true)) ? contact : null;
	}

	public SyncContact getContactById(long contactId) {
		return first(byId(contactId));
	}

	public String getName(long contactId) {
		SyncContact contact = new SyncContact();
		// Unlike getContactById, this method and getJid also read a row that is marked deleted.
		return query(contact, byId(contactId)) ? contact.displayName : null;
	}

	public void remove(long contactId) {
		deleteDBObject(byId(contactId));
	}

	public void markAsDeleted(long contactId) {
		// Only the status changes: the row stays and is skipped by the not-deleted lookups until
		// remove deletes it.
		setValue(byId(contactId), SYNC_STATUS, DELETED);
	}

	public void resetSyncStatus() {
		// An empty where clause has no condition, so every contact row is reset to none.
		setValue(new StringBuilder(), SYNC_STATUS, BaseSyncContacts.SyncStatus.none.name());
	}

	public void resetSyncStatus(long contactId) {
		setValue(byId(contactId), SYNC_STATUS, BaseSyncContacts.SyncStatus.none.name());
	}

	private void setValue(StringBuilder where, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// Writes a single column through insert using the where clause; setFavorite does the same
		// inline.
		insert(values, where);
	}

	public void setJid(long contactId, String jid) {
		setValue(byId(contactId), XMPP_JID, jid);
	}

	public String getJid(long contactId) {
		SyncContact contact = new SyncContact();
		return query(contact, byId(contactId)) ? contact.xmppJid : null;
	}

	public void setFavorite(long contactId, boolean favorite) {
		ContentValues values = new ContentValues();
		values.put(FAVORITE, favorite ? 1 : 0);
		insert(values, byId(contactId));
	}

	public SyncContact getContactByJid(String jid) {
		return first(getWhereString(new StringBuilder(), false, XMPP_JID, true, jid));
	}

	public String getNameByJid(String jid) {
		SyncContact contact = getContactByJid(jid);
		return contact == null ? null : contact.displayName;
	}

	/**
	 * The photo id of the contact with that jid, 0 if none.
	 */
	public long getNAtivePhotoId(String jid) {
		SyncContact contact = getContactByJid(jid);
		return contact == null ? 0 : contact.photoId;
	}

	public SyncContact getContactByPhoneNumber(String number) {
		return byPhone(SyncPhonesTable.NUMBER, number);
	}

	/**
	 * The contact with a number whose E.164 form is that of the given number.
	 */
	public SyncContact getContactByE164Number(String number) {
		// Both the stored numbers and the given number go through ParseNumberToE164, so different
		// spellings of one number meet on the same form.
		return byPhone(SyncPhonesTable.NUMBER_E164, AddressBookUtils.ParseNumberToE164(number));
	}

	public String getNameByPhoneNumber(String number) {
		SyncContact contact = getContactByPhoneNumber(number);
		return contact == null ? null : contact.displayName;
	}

	private SyncContact byPhone(String column, String number) {
		List<SyncPhonesTable.SyncPhone> phones = new ArrayList<SyncPhonesTable.SyncPhone>();
		// A null or empty number returns before any query, so an empty value never reaches the
		// phone table.
		if (number == null || number.equals("")) {
			return null;
		}
		SyncPhonesTable.getInstance().query(new SyncPhonesTable.SyncPhone(), phones, getWhereString(new StringBuilder(), false, column, true, number));
		// Phone rows are not filtered by status. A hit whose contact is deleted (getContactById
		// returns null) is skipped and the next one tried, so the first contact that is not
		// deleted wins.
		for (SyncPhonesTable.SyncPhone phone : phones) {
			SyncContact contact = getContactById(phone.contactId);
			if (contact != null) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * The contacts with a number that holds the digits.
	 */
	public List<SyncContact> getSmartDialerContacts(String digits) {
		List<SyncPhonesTable.SyncPhone> phones = new ArrayList<SyncPhonesTable.SyncPhone>();
		// Matches the raw NUMBER column, not the E.164 form; for example, digits "345" match a
		// stored "0123456".
		StringBuilder where = getContainsString(new StringBuilder(), false, SyncPhonesTable.NUMBER, digits);
		SyncPhonesTable.getInstance().query(new SyncPhonesTable.SyncPhone(), phones, where);
		List<SyncContact> contacts = new ArrayList<SyncContact>();
		for (SyncPhonesTable.SyncPhone phone : phones) {
			SyncContact contact = getContactById(phone.contactId);
			// contains uses SyncContact.equals, which compares contact ids, so a contact with two
			// matching numbers is listed once, at the place of its first match.
			if (contact != null && !contacts.contains(contact)) {
				contacts.add(contact);
			}
		}
		return contacts;
	}

	/**
	 * The contacts whose name, spelt on the keypad, holds the digits.
	 */
	public List<SyncContact> getContactsByNumberAsName(String digits) {
		StringBuilder where = getContainsString(new StringBuilder(), false, NAME_DIGITS, digits);
		// Sorted by the plain name, whereas getContacts sorts without regard to case.
		return query(notDeleted(where, true), DISPLAY_NAME);
	}

	/**
	 * All contacts not deleted (only the favourites if asked), by name.
	 */
	public List<SyncContact> getContacts(boolean favoritesOnly) {
		StringBuilder where = notDeleted(new StringBuilder(), false);
		if (favoritesOnly) {
			// Appends the favourite test with AND onto the same builder.
			getWhereString(where, true, FAVORITE, true, "1");
		}
		// COLLATE NOCASE keeps names that start with the same letter together regardless of case,
		// as BaseContactListAdapter's letter headers need.
		return query(where, DISPLAY_NAME + " COLLATE NOCASE");
	}
}
