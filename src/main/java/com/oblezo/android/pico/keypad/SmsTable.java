/*
 * A lazy singleton over DBBaseTable. Its overrides give the name "SmsTable" as table name, content
 * type, URI and tag, and add seven columns after the base ones. Each write method (addSms,
 * setStatus, removeSms, removeContactName) notifies the registered listeners after its database
 * call, while getSMSs only reads.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SMS messages sent and received through the app, newest first; listeners hear of every
 * change.
 */
public class SmsTable extends DBBaseTable {

	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String MESSAGE = "MESSAGE";
	public static final String START_TIME = "START_TIME";
	public static final String OUTCOMING = "OUTCOMING";
	public static final String IS_NEW = "IS_NEW";
	public static final String STATUS = "STATUS";

	public enum SmsStatus {
		sending, sent, failed
	}

	public interface SmsChangedListener {
		void contactsChanged();
	}

	/**
	 * A copy-on-write list lets a listener unregister while smsChanged is iterating, without a
	 * ConcurrentModificationException.
	 */
	private static final List<SmsChangedListener> listeners = new CopyOnWriteArrayList<SmsChangedListener>();

	private static SmsTable instance;

	/**
	 * Synchronized, so two threads asking at once cannot create two tables.
	 */
	public static synchronized SmsTable getInstance() {
		if (instance == null) {
			instance = new SmsTable();
		}
		return instance;
	}

	private SmsTable() {
	}

	public static void registerSmsChangedListener(SmsChangedListener listener) {
		listeners.add(listener);
	}

	public static void unregisterSmsChangedListener(SmsChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners are called in registration order, on the thread that made the change.
	 */
	private static void smsChanged() {
		for (SmsChangedListener listener : listeners) {
			listener.contactsChanged();
		}
	}

	/**
	 * The status as shown under an outgoing message ("" for none).
	 */
	public static String getStatusString(SmsStatus status) {
		// A null status gives an empty text; the default branch covers sending.
		if (status == null) {
			return "";
		}
		switch (status) {
			case sent:
				return AndroidAdapter.getContext().getString(R.string.sms_status_sent);
			case failed:
				return AndroidAdapter.getContext().getString(R.string.sms_status_failed);
			default:
				return AndroidAdapter.getContext().getString(R.string.sms_status_sending);
		}
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(PHONE_NUMBER, null, String.class));
		columns.add(new DBColumn(CONTACT_NAME, null, String.class));
		columns.add(new DBColumn(MESSAGE, null, String.class));
		columns.add(new DBColumn(START_TIME, null, Long.TYPE));
		columns.add(new DBColumn(OUTCOMING, null, Integer.TYPE));
		columns.add(new DBColumn(IS_NEW, null, Integer.TYPE));
		columns.add(new DBColumn(STATUS, null, String.class));
		return columns;
	}

	@Override
	public String setTableName() {
		return "SmsTable";
	}

	@Override
	public String setContentType() {
		return "SmsTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("SmsTable");
	}

	@Override
	public String setTag() {
		return "SmsTable";
	}

	public List<SmsEntry> getSMSs() {
		List<SmsEntry> messages = new ArrayList<SmsEntry>();
		// Rows are ordered by START_TIME descending, so the newest message comes first.
		query(new SmsEntry(), messages, new StringBuilder(), START_TIME + " DESC");
		return messages;
	}

	/**
	 * Stores a new message; its _id is set.
	 */
	public long addSms(SmsEntry sms) {
		long id = insert(sms);
		smsChanged();
		return id;
	}

	public void setStatus(SmsEntry sms, SmsStatus status) {
		// The entry in memory is updated too, so a caller holding it sees the new status without a
		// reload.
		sms.status = status;
		ContentValues values = new ContentValues();
		// The status is stored by its enum name, e.g. "sent", which is the form that
		// SmsStatus.valueOf reads back.
		values.put(STATUS, status.name());
		// Only STATUS is in the values, so only that column is given for the row matched by the
		// entry's _id.
		insert(values, byId(sms));
		smsChanged();
	}

	public void removeSms(SmsEntry sms) {
		deleteDBObject(byId(sms));
		smsChanged();
	}

	/**
	 * The messages of a deleted contact show its number again.
	 */
	public void removeContactName(String contactName) {
		ContentValues values = new ContentValues();
		// The name is set to an empty string rather than null.
		values.put(CONTACT_NAME, "");
		// The condition matches CONTACT_NAME equal to the given name, e.g. every message stored
		// under "Ann" loses that name.
		insert(values, getWhereString(new StringBuilder(), false, CONTACT_NAME, true, contactName));
		smsChanged();
	}

	private StringBuilder byId(SmsEntry sms) {
		// The condition is built from the entry's _id, so the entry must already be stored for it
		// to match a row.
		return getWhereString(new StringBuilder(), false, "_id", true, String.valueOf(sms._id));
	}
}
