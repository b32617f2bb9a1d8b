/*
 * Stores each synced e-mail as one row keyed by the native contact id, and reads, deletes or
 * re-stamps those rows by that id. SyncEmail is the row object mapped to and from the table
 * columns. SyncContactsTable.setEntry removes a contact's rows before writing the new list through
 * setEmails. A deleted status keeps the row but hides it from getEmails.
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
 * The emailes of the synced contacts, with their type name.
 */
public class SyncEmailsTable extends DBBaseTable {

	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String EMAIL = "EMAIL";
	public static final String TYPE = "TYPE";
	public static final String SYNC_STATUS = "SYNC_STATUS";

	private static SyncEmailsTable instance;

	public static class SyncEmail extends DBObject {
		public long contactId;
		public String email;
		public String type;
		/**
		 * This default applies to rows made with the empty constructor until setValues fills them.
		 */
		public String syncStatus = BaseSyncContacts.SyncStatus.none.name();

		public SyncEmail() {
		}

		/**
		 * The status is passed as the enum's name string, the same form that setStatus writes.
		 */
		public SyncEmail(long contactId, String email, String type, String syncStatus) {
			this.contactId = contactId;
			this.email = email;
			this.type = type;
			this.syncStatus = syncStatus;
		}

		@Override
		public ContentValues getValues() {
			ContentValues values = new ContentValues();
			values.put(CONTACT_ID, contactId);
			values.put(EMAIL, email);
			values.put(TYPE, type);
			values.put(SYNC_STATUS, syncStatus);
			return values;
		}

		@Override
		public void setValues(List<DBColumn> columns) {
			for (DBColumn column : columns) {
				if (column.columnName.equals("_id")) {
					// Each cast follows the types declared in setColumnList; an unknown column
					// name is ignored.
					_id = (Integer) column.columnValue;
				} else if (column.columnName.equals(CONTACT_ID)) {
					contactId = (Long) column.columnValue;
				} else if (column.columnName.equals(EMAIL)) {
					email = (String) column.columnValue;
				} else if (column.columnName.equals(TYPE)) {
					type = (String) column.columnValue;
				} else if (column.columnName.equals(SYNC_STATUS)) {
					syncStatus = (String) column.columnValue;
				}
			}
		}

		@Override
		public DBObject createNewObject() {
			return new SyncEmail();
		}
	}

	public static synchronized SyncEmailsTable getInstance() {
		if (instance == null) {
			instance = new SyncEmailsTable();
		}
		return instance;
	}

	private SyncEmailsTable() {
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(CONTACT_ID, null, Long.TYPE));
		columns.add(new DBColumn(EMAIL, null, String.class));
		columns.add(new DBColumn(TYPE, null, String.class));
		columns.add(new DBColumn(SYNC_STATUS, null, String.class));
		return columns;
	}

	@Override
	public String setTableName() {
		return "SyncEmailsTable";
	}

	@Override
	public String setContentType() {
		return "SyncEmailsTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("SyncEmailsTable");
	}

	@Override
	public String setTag() {
		return "SyncEmailsTable";
	}

	public void setEmails(List<SyncEmail> rows) {
		insert(rows);
	}

	/**
	 * The emailes of a contact that is not deleted.
	 */
	public List<SyncEmail> getEmails(long contactId) {
		List<SyncEmail> rows = new ArrayList<SyncEmail>();
		StringBuilder where = getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId));
		// Joined with AND onto the contact-id test. Rows marked deleted are left out, so after
		// markAsDeleted this returns an empty list for that contact.
		getWhereString(where, true, SYNC_STATUS, false, BaseSyncContacts.SyncStatus.deleted.name());
		query(new SyncEmail(), rows, where);
		return rows;
	}

	public void remove(long contactId) {
		deleteDBObject(getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)));
	}

	public void markAsDeleted(long contactId) {
		// The rows stay and only their status changes; this hides them from getEmails but remove
		// still deletes them.
		setStatus(getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)), BaseSyncContacts.SyncStatus.deleted);
	}

	public void resetSyncStatus() {
		// An empty where clause matches every e-mail row, so all of them go back to none.
		setStatus(new StringBuilder(), BaseSyncContacts.SyncStatus.none);
	}

	public void resetSyncStatus(long contactId) {
		setStatus(getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId)), BaseSyncContacts.SyncStatus.none);
	}

	private void setStatus(StringBuilder where, BaseSyncContacts.SyncStatus status) {
		ContentValues values = new ContentValues();
		// Only SYNC_STATUS is in the values, so the other columns of the matched rows keep their
		// data.
		values.put(SYNC_STATUS, status.name());
		insert(values, where);
	}
}
