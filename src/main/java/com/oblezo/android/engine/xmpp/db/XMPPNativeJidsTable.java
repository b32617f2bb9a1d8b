/*
 * Links native address-book contact ids to JIDs in a lazily created singleton over DBBaseTable,
 * with XMPPNativeJidEntry as the row type. Reads, writes and deletes select rows by CONTACT_ID, by
 * JID or by both together.
 */
package com.oblezo.android.engine.xmpp.db;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Which JIDs belong to which native address-book contact (written by the contact sync).
 */
public class XMPPNativeJidsTable extends DBBaseTable {

	public static final String TABLE = "XMPPNativeJidsTable";
	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String JID = "JID";
	public static final String LOCAL_JID = "LOCAL_JID";

	private static XMPPNativeJidsTable instance;

	public static synchronized XMPPNativeJidsTable getInstance() {
		if (instance == null) {
			instance = new XMPPNativeJidsTable();
		}
		return instance;
	}

	private XMPPNativeJidsTable() {
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(CONTACT_ID, null, Long.TYPE));
		columns.add(new DBColumn(JID, null, String.class));
		columns.add(new DBColumn(LOCAL_JID, null, String.class));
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
	 * The contact id is compared as a string in an exact-match condition.
	 */
	private StringBuilder byContact(long contactId) {
		return getWhereString(new StringBuilder(), false, CONTACT_ID, true, String.valueOf(contactId));
	}

	public void setJid(XMPPNativeJidEntry entry) {
		// The duplicate check is per contact, so the same JID may be stored under several
		// contacts.
		if (!getJidsBycontact(entry.contactId).contains(entry.jid)) {
			insert(entry);
		}
	}

	public void setJids(List<XMPPNativeJidEntry> entries) {
		// Inserts every entry as given, without the per-contact check that setJid does.
		insert(entries);
	}

	public List<String> getJidsBycontact(long contactId) {
		List<String> list = new ArrayList<String>();
		queryStrings(JID, list, byContact(contactId).toString(), null);
		return list;
	}

	public boolean isJidExist(String jid) {
		// True when any contact, for any local JID, has this JID.
		return queryCount(getWhereString(new StringBuilder(), false, JID, true, jid)) > 0;
	}

	public void removeJidByContact(String jid, long contactId) {
		// The JID condition is added to the contact condition, so only that pairing is deleted.
		deleteDBObject(getWhereString(byContact(contactId), true, JID, true, jid));
	}

	public void removeAllJidsByContact(long contactId) {
		deleteDBObject(byContact(contactId));
	}
}
