/*
 * Keeps one row per chat partner, keyed by JID, as a lazily created singleton over DBBaseTable.
 * The set* overrides give the schema, table name and content URI. The other methods build where
 * clauses on JID, E.164 number, SIP user name or IS_GROUP and pass them to the inherited query,
 * insert and delete calls, using XMPPContact as the row type. Per-column setters write onto the
 * row found by JID. setContact writes the profile columns and inserts a full row only when no row
 * for that JID exists.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat partners (roster entries, contacts known from a message, groups) with their unread count,
 * last message time, last seen and mute time.
 */
public class XMPPContactsTable extends DBBaseTable {

	public static final String TABLE = "XMPPContactsTable";
	public static final String JID = "JID";
	public static final String NAME = "NAME";
	public static final String JID_E164 = "JID_E164";
	public static final String SIP_USER_NAME = "SIP_USER_NAME";
	public static final String NATIVE_ENTRY_ID = "NATIVE_ENTRY_ID";
	public static final String NATIVE_PHOTO_ID = "NATIVE_PHOTO_ID";
	public static final String IS_GROUP = "IS_GROUP";
	public static final String UNKNOWN = "UNKNOWN";
	public static final String MUTE_UNTIL = "MUTE_UNTIL";
	public static final String LAST_SEEN = "LAST_SEEN";
	public static final String UNREAD = "UNREAD";
	public static final String LAST_MESSAGE_TIME = "LAST_MESSAGE_TIME";
	public static final String IMAGE = "IMAGE";

	private static XMPPContactsTable instance;

	/**
	 * Creates the table object on the first call; the method is synchronized so that concurrent
	 * first calls still share one instance.
	 */
	public static synchronized XMPPContactsTable getInstance() {
		if (instance == null) {
			instance = new XMPPContactsTable();
		}
		return instance;
	}

	private XMPPContactsTable() {
	}

	@Override
	public List<DBColumn> setColumnList() {
		// Appends this table's columns to the inherited ones. Flags (IS_GROUP, UNKNOWN) are
		// Integer columns holding 1 or 0, times are longs, and IMAGE is a blob.
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(JID, null, String.class));
		columns.add(new DBColumn(NAME, null, String.class));
		columns.add(new DBColumn(JID_E164, null, String.class));
		columns.add(new DBColumn(SIP_USER_NAME, null, String.class));
		columns.add(new DBColumn(NATIVE_ENTRY_ID, null, Long.TYPE));
		columns.add(new DBColumn(NATIVE_PHOTO_ID, null, Long.TYPE));
		columns.add(new DBColumn(IS_GROUP, null, Integer.TYPE));
		columns.add(new DBColumn(UNKNOWN, null, Integer.TYPE));
		columns.add(new DBColumn(MUTE_UNTIL, null, Long.TYPE));
		columns.add(new DBColumn(LAST_SEEN, null, Long.TYPE));
		columns.add(new DBColumn(UNREAD, null, Integer.TYPE));
		columns.add(new DBColumn(LAST_MESSAGE_TIME, null, Long.TYPE));
		columns.add(new DBColumn(IMAGE, null, byte[].class));
		return columns;
	}

	@Override
	public String setTableName() {
		return TABLE;
	}

	@Override
	public String setContentType() {
		return TABLE;
	}

	@Override
	public Uri setContentUri() {
		return getUri(TABLE);
	}

	@Override
	public String setTag() {
		return TABLE;
	}

	/**
	 * An exact-match condition on JID, shared by the lookup and by every per-column write below.
	 */
	private StringBuilder byJid(String jid) {
		return getWhereString(new StringBuilder(), false, JID, true, jid);
	}

	/**
	 * A null JID returns null without a query. If several rows match, the first one returned is
	 * used.
	 */
	public XMPPContact getContact(String jid) {
		if (jid == null) {
			return null;
		}
		List<XMPPContact> list = new ArrayList<XMPPContact>();
		query(new XMPPContact(), list, byJid(jid));
		return list.isEmpty() ? null : list.get(0);
	}

	public List<XMPPContact> getContacts() {
		List<XMPPContact> list = new ArrayList<XMPPContact>();
		// The empty where selects every row. The NOCASE sort puts "alice" before "Bob", where a
		// plain sort would put "Bob" first.
		query(new XMPPContact(), list, new StringBuilder(), NAME + " COLLATE NOCASE");
		return list;
	}

	/**
	 * Stores the contact's names and phone data; the chat state of a stored row (unread, last
	 * message, last seen, mute) stays.
	 */
	public void setContact(XMPPContact contact) {
		// Only profile columns are put here, so a write onto an existing row leaves UNREAD,
		// LAST_SEEN, LAST_MESSAGE_TIME and MUTE_UNTIL as they are.
		ContentValues values = new ContentValues();
		values.put(NAME, contact.name);
		values.put(JID_E164, contact.jidE164);
		values.put(SIP_USER_NAME, contact.cmmsData.sipUserName);
		values.put(NATIVE_ENTRY_ID, contact.cmmsData.nativeEntryId);
		values.put(NATIVE_PHOTO_ID, contact.cmmsData.nativePhotoId);
		values.put(IS_GROUP, contact.isGroup ? 1 : 0);
		values.put(UNKNOWN, contact.unknownContact ? 1 : 0);
		// A null image is left out, so a stored photo is not replaced by null.
		if (contact.image != null) {
			values.put(IMAGE, contact.image);
		}
		// The values are first written to the row with this JID. The whole contact is inserted
		// only when that call returns false and getContact also finds no row, which keeps one row
		// per JID.
		if (!insert(values, byJid(contact.jid)) && getContact(contact.jid) == null) {
			insert(contact);
		}
	}

	public void setContacts(List<XMPPContact> contacts) {
		// Each contact goes through setContact separately, so one list may update some rows and
		// insert others.
		for (XMPPContact contact : contacts) {
			setContact(contact);
		}
	}

	/** First sync: the address-book contacts are written again; groups and their chats stay. */
	public void clearAllInit() {
		// Matches IS_GROUP = "0", so only non-group rows are deleted and rows stored with 1
		// remain.
		deleteDBObject(getWhereString(new StringBuilder(), false, IS_GROUP, true, "0"));
	}

	/**
	 * Shared by the two E.164 lookups. A null number gives null without a query; with several
	 * matches the first row wins.
	 */
	private XMPPContact getByE164(String e164) {
		if (e164 == null) {
			return null;
		}
		List<XMPPContact> list = new ArrayList<XMPPContact>();
		query(new XMPPContact(), list, getWhereString(new StringBuilder(), false, JID_E164, true, e164));
		return list.isEmpty() ? null : list.get(0);
	}

	public String getJidByE164(String e164) {
		XMPPContact contact = getByE164(e164);
		return contact == null ? null : contact.jid;
	}

	public String getNameByE164(String e164) {
		XMPPContact contact = getByE164(e164);
		return contact == null ? null : contact.name;
	}

	/**
	 * Same pattern as getByE164, on the SIP user name column, returning only the JID.
	 */
	public String getJidBySipUserName(String sipUserName) {
		if (sipUserName == null) {
			return null;
		}
		List<XMPPContact> list = new ArrayList<XMPPContact>();
		query(new XMPPContact(), list, getWhereString(new StringBuilder(), false, SIP_USER_NAME, true, sipUserName));
		return list.isEmpty() ? null : list.get(0).jid;
	}

	/**
	 * Returns 0 when no row exists for the JID, and also for a null JID, since getContact returns
	 * null then.
	 */
	public long getLastSeen(String jid) {
		XMPPContact contact = getContact(jid);
		return contact == null ? 0 : contact.lastSeen;
	}

	public void setLastSeen(String jid, long lastSeen) {
		setLong(jid, LAST_SEEN, lastSeen);
	}

	public void setMuteUntil(String jid, long muteUntil) {
		setLong(jid, MUTE_UNTIL, muteUntil);
	}

	public void setLastMessageTime(String jid, long time) {
		setLong(jid, LAST_MESSAGE_TIME, time);
	}

	/**
	 * Shared by the last-seen, mute and last-message setters: one long column is written to the
	 * rows matching the JID.
	 */
	private void setLong(String jid, String column, long value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		insert(values, byJid(jid));
	}

	/**
	 * Overwrites the stored count with the given value; it does not add to it.
	 */
	public void setUnread(String jid, int unread) {
		ContentValues values = new ContentValues();
		values.put(UNREAD, unread);
		insert(values, byJid(jid));
	}

	/** Unread messages of all chats. */
	public int getUnreadMessagesCount() {
		// A single aggregate column, sum(UNREAD), over every row, group chats included.
		Cursor cursor = queryCursor(new StringBuilder(), null, new String[]{"sum(" + UNREAD + ")"});
		int count = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			// The count stays 0 when the cursor is null or has no row, and the cursor is closed in
			// both cases.
			cursor.close();
		}
		return count;
	}

	/**
	 * Deletes every row with this JID.
	 */
	public void removeContact(String jid) {
		deleteDBObject(byJid(jid));
	}

	public void setName(String jid, String name) {
		ContentValues values = new ContentValues();
		values.put(NAME, name);
		insert(values, byJid(jid));
	}

	/**
	 * Replaces the key column itself, so later lookups by oldMuc find nothing and lookups by
	 * newMuc find the moved row.
	 */
	public void updateNewMuc(String oldMuc, String newMuc) {
		ContentValues values = new ContentValues();
		values.put(JID, newMuc);
		insert(values, byJid(oldMuc));
	}
}
