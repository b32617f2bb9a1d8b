/*
 * Stores each synced phone number as one row with its native contact id, raw number, E.164 form,
 * type name and sync status. SyncPhone maps a row to and from the columns. The table methods read,
 * delete or re-stamp rows by contact id, and look up a type by raw or E.164 number. sync fills
 * rows whose E.164 column is still empty by parsing the raw number and writing the result back one
 * row at a time.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the synced contacts, with their E.164 form and type name.
 */
public class SyncPhonesTable extends DBBaseTable {

	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String NUMBER = "NUMBER";
	public static final String NUMBER_E164 = "NUMBER_E164";
	public static final String TYPE = "TYPE";
	public static final String SYNC_STATUS = "SYNC_STATUS";

	private static SyncPhonesTable instance;

	public static class SyncPhone extends DBObject {
		public long contactId;
		public String number;
		public String numberE164;
		public String type;
		public String syncStatus = BaseSyncContacts.SyncStatus.none.name();

		public SyncPhone() {
		}

		/**
		 * numberE164 is left null here; callers such as SyncContactsTable.getSyncByNative set it
		 * afterwards.
		 */
		public SyncPhone(long contactId, String number, String type, String syncStatus) {
			this.contactId = contactId;
			this.number = number;
			this.type = type;
			this.syncStatus = syncStatus;
		}

		public String getNumber() {
			return number;
		}

		public String getType() {
			return type;
		}

		@Override
		public ContentValues getValues() {
			ContentValues values = new ContentValues();
			values.put(CONTACT_ID, contactId);
			values.put(NUMBER, number);
			// The E.164 form is stored through turnStrToEmpty; sync later looks for rows whose
			// NUMBER_E164 equals "" and fills them in.
			values.put(NUMBER_E164, turnStrToEmpty(numberE164));
			values.put(TYPE, type);
			values.put(SYNC_STATUS, syncStatus);
			return values;
		}

		@Override
		public void setValues(List<DBColumn> columns) {
			for (DBColumn column : columns) {
				if (column.columnName.equals("_id")) {
					_id = (Integer) column.columnValue;
				} else if (column.columnName.equals(CONTACT_ID)) {
					contactId = (Long) column.columnValue;
				} else if (column.columnName.equals(NUMBER)) {
					number = (String) column.columnValue;
				} else if (column.columnName.equals(NUMBER_E164)) {
					numberE164 = (String) column.columnValue;
				} else if (column.columnName.equals(TYPE)) {
					type = (String) column.columnValue;
				} else if (column.columnName.equals(SYNC_STATUS)) {
					syncStatus = (String) column.columnValue;
				}
			}
		}

		@Override
		public DBObject createNewObject() {
			return new SyncPhone();
		}
	}

	public static synchronized SyncPhonesTable getInstance() {
		if (instance == null) {
			instance = new SyncPhonesTable();
		}
		return instance;
	}

	private SyncPhonesTable() {
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(CONTACT_ID, null, Long.TYPE));
		columns.add(new DBColumn(NUMBER, null, String.class));
		columns.add(new DBColumn(NUMBER_E164, null, String.class));
		columns.add(new DBColumn(TYPE, null, String.class));
		columns.add(new DBColumn(SYNC_STATUS, null, String.class));
		return columns;
	}

	@Override
	public String setTableName() {
		return "SyncPhonesTable";
	}

	@Override
	public String setContentType() {
		return "SyncPhonesTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("SyncPhonesTable");
	}

	@Override
	public String setTag() {
		return "SyncPhonesTable";
	}

	public void setPhones(List<SyncPhone> phones) {
		insert(phones);
	}

	/**
	 * The numbers of a contact that is not deleted.
	 */
	public List<SyncPhone> getPhones(long contactId) {
		List<SyncPhone> phones = new ArrayList<SyncPhone>();
		StringBuilder where = getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId));
		// Deleted rows are excluded here, unlike getPhonesList below, which returns them as well.
		getWhereString(where, true, SYNC_STATUS, false, BaseSyncContacts.SyncStatus.deleted.name());
		query(new SyncPhone(), phones, where);
		return phones;
	}

	/**
	 * The stored numbers of a contact, as native numbers.
	 */
	public List<NativePhoneNumber> getPhonesList(long contactId) {
		List<NativePhoneNumber> list = new ArrayList<NativePhoneNumber>();
		List<SyncPhone> phones = new ArrayList<SyncPhone>();
		query(new SyncPhone(), phones, getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)));
		for (SyncPhone phone : phones) {
			// Only the number and type come from the row; the other two constructor arguments are
			// the same for every entry.
			list.add(new NativePhoneNumber(-1, 0, phone.number, phone.type));
		}
		return list;
	}

	/**
	 * The type name of the number (as dialled or in E.164), or null if no contact has it.
	 */
	public String getTypeByPhoneNumber(String number) {
		SyncPhone phone = new SyncPhone();
		StringBuilder where = getWhereString(new StringBuilder(), false, NUMBER, true, number);
		where.append(" OR ");
		getWhereString(where, false, NUMBER_E164, true, AddressBookUtils.ParseNumberToE164(number));
		// Only the first matching row is read, so if two contacts share the number, the returned
		// type depends on the order of the query's rows.
		return query(phone, where) ? phone.type : null;
	}

	public void remove(long contactId) {
		deleteDBObject(getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)));
	}

	public void markAsDeleted(long contactId) {
		// Only the status changes: getPhones then hides these rows, while getPhonesList and the
		// number lookups still see them.
		setStatus(getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)), BaseSyncContacts.SyncStatus.deleted);
	}

	public void resetSyncStatus() {
		// An empty where clause matches every phone row.
		setStatus(new StringBuilder(), BaseSyncContacts.SyncStatus.none);
	}

	public void resetSyncStatus(long contactId) {
		setStatus(getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)), BaseSyncContacts.SyncStatus.none);
	}

	private void setStatus(StringBuilder where, BaseSyncContacts.SyncStatus status) {
		ContentValues values = new ContentValues();
		values.put(SYNC_STATUS, status.name());
		insert(values, where);
	}

	/**
	 * Fills in the E.164 form of the numbers that have none yet.
	 */
	public void sync() {
		List<SyncPhone> phones = new ArrayList<SyncPhone>();
		// Selects the rows whose E.164 column holds empty text.
		query(new SyncPhone(), phones, getWhereString(new StringBuilder(), false, NUMBER_E164, true, ""));
		for (SyncPhone phone : phones) {
			ContentValues values = new ContentValues();
			values.put(NUMBER_E164, AddressBookUtils.ParseNumberToE164(phone.number));
			// Each row is updated by its own _id, so there is one write per unfilled number.
			insert(values, getWhereString(new StringBuilder(), false, "_id", true, String.valueOf(phone._id)));
		}
	}
}
