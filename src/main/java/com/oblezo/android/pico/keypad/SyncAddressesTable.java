/*
 * A lazy singleton table of contact addresses, keyed by the contact id. SyncAddress maps one row
 * to ContentValues and back. The table's methods build conditions with getWhereString and then
 * query rows, delete them, or rewrite SYNC_STATUS. There are two kinds of deletion: remove drops a
 * contact's rows, while markAsDeleted only sets their status to deleted, which getAddresses then
 * filters out. resetSyncStatus sets the status to none, either for one contact or for the whole
 * table.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses of the synced contacts, with their type name.
 */
public class SyncAddressesTable extends DBBaseTable {

	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String ADDRESS = "ADDRESS";
	public static final String TYPE = "TYPE";
	public static final String SYNC_STATUS = "SYNC_STATUS";

	private static SyncAddressesTable instance;

	public static class SyncAddress extends DBObject {
		public long contactId;
		public String address;
		public String type;
		/**
		 * A row made with the no-argument constructor starts with status none.
		 */
		public String syncStatus = BaseSyncContacts.SyncStatus.none.name();

		public SyncAddress() {
		}

		/**
		 * The status is taken as text, so it should be a SyncStatus name such as "deleted" for the
		 * table's status conditions to match it.
		 */
		public SyncAddress(long contactId, String address, String type, String syncStatus) {
			this.contactId = contactId;
			this.address = address;
			this.type = type;
			this.syncStatus = syncStatus;
		}

		@Override
		public ContentValues getValues() {
			// _id is not put in the values, so it is not written from here.
			ContentValues values = new ContentValues();
			values.put(CONTACT_ID, contactId);
			values.put(ADDRESS, address);
			values.put(TYPE, type);
			values.put(SYNC_STATUS, syncStatus);
			return values;
		}

		@Override
		public void setValues(List<DBColumn> columns) {
			// Columns are matched by name and unknown ones are ignored. Each value is cast to the
			// field's type, so a value of another type, e.g. an _id that is not an Integer, throws
			// ClassCastException.
			for (DBColumn column : columns) {
				if (column.columnName.equals("_id")) {
					_id = (Integer) column.columnValue;
				} else if (column.columnName.equals(CONTACT_ID)) {
					contactId = (Long) column.columnValue;
				} else if (column.columnName.equals(ADDRESS)) {
					address = (String) column.columnValue;
				} else if (column.columnName.equals(TYPE)) {
					type = (String) column.columnValue;
				} else if (column.columnName.equals(SYNC_STATUS)) {
					syncStatus = (String) column.columnValue;
				}
			}
		}

		@Override
		public DBObject createNewObject() {
			return new SyncAddress();
		}
	}

	/**
	 * Synchronized, so only one instance is ever created.
	 */
	public static synchronized SyncAddressesTable getInstance() {
		if (instance == null) {
			instance = new SyncAddressesTable();
		}
		return instance;
	}

	private SyncAddressesTable() {
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(CONTACT_ID, null, Long.TYPE));
		columns.add(new DBColumn(ADDRESS, null, String.class));
		columns.add(new DBColumn(TYPE, null, String.class));
		columns.add(new DBColumn(SYNC_STATUS, null, String.class));
		return columns;
	}

	@Override
	public String setTableName() {
		return "SyncAddressesTable";
	}

	@Override
	public String setContentType() {
		return "SyncAddressesTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("SyncAddressesTable");
	}

	@Override
	public String setTag() {
		return "SyncAddressesTable";
	}

	public void setAddresses(List<SyncAddress> rows) {
		// The whole list goes to the base insert in a single call.
		insert(rows);
	}

	/**
	 * The addresses of a contact that is not deleted.
	 */
	public List<SyncAddress> getAddresses(long contactId) {
		List<SyncAddress> rows = new ArrayList<SyncAddress>();
		StringBuilder where = getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId));
		// The same builder gets a second SYNC_STATUS clause against deleted, so rows set by
		// markAsDeleted are left out.
		getWhereString(where, true, SYNC_STATUS, false, BaseSyncContacts.SyncStatus.deleted.name());
		query(new SyncAddress(), rows, where);
		return rows;
	}

	public void remove(long contactId) {
		// Every address row of the contact is removed, whatever its status.
		deleteDBObject(getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)));
	}

	public void markAsDeleted(long contactId) {
		// The rows are kept and only marked; remove is what drops them.
		setStatus(getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)), BaseSyncContacts.SyncStatus.deleted);
	}

	public void resetSyncStatus() {
		// The empty condition is used to reset every row in the table, not those of one contact.
		setStatus(new StringBuilder(), BaseSyncContacts.SyncStatus.none);
	}

	public void resetSyncStatus(long contactId) {
		setStatus(getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)), BaseSyncContacts.SyncStatus.none);
	}

	/**
	 * Only SYNC_STATUS is in the values, so the other columns of the matched rows are not given.
	 */
	private void setStatus(StringBuilder where, BaseSyncContacts.SyncStatus status) {
		ContentValues values = new ContentValues();
		values.put(SYNC_STATUS, status.name());
		insert(values, where);
	}
}
