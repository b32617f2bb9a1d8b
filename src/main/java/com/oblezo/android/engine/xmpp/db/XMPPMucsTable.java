/*
 * Stores group membership as (MUC, CONTACT, NAME) rows in a lazily created singleton over
 * DBBaseTable. setMuc replaces all rows of a group, while addContact and removeContact change one
 * row. The DUMMY row stands in for an empty participant list, so getMucs, which groups rows by
 * MUC, still lists the group. getContactsByMuc returns the dummy entry along with real
 * participants.
 */
package com.oblezo.android.engine.xmpp.db;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups and their participants, one row per participant; a group without participants keeps a
 * "dummy" row so that it stays known.
 */
public class XMPPMucsTable extends DBBaseTable {

	public static final String TABLE = "XMPPMucsTable";
	public static final String MUC = "MUC";
	public static final String CONTACT = "CONTACT";
	public static final String NAME = "NAME";
	public static final String DUMMY = "dummy";

	private static XMPPMucsTable instance;

	public static synchronized XMPPMucsTable getInstance() {
		if (instance == null) {
			instance = new XMPPMucsTable();
		}
		return instance;
	}

	private XMPPMucsTable() {
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(MUC, null, String.class));
		columns.add(new DBColumn(CONTACT, null, String.class));
		columns.add(new DBColumn(NAME, null, String.class));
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
	 * An exact-match condition on the group column, used by every read and write of one group.
	 */
	private StringBuilder byMuc(String muc) {
		return getWhereString(new StringBuilder(), false, MUC, true, muc);
	}

	public List<String> getMucs() {
		List<String> list = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		// Grouping by MUC gives one string per group, however many participant rows it has.
		setGroupBy(where, MUC);
		queryStrings(MUC, list, where.toString(), null);
		return list;
	}

	public List<String> getContactsByMuc(String muc) {
		List<String> list = new ArrayList<String>();
		// Returned in insertion order. A group without participants returns the single entry
		// "dummy".
		queryStrings(CONTACT, list, byMuc(muc).toString(), "_id");
		return list;
	}

	/** Replaces the participants of a group. */
	public void setMuc(String muc, String name, List<String> contacts) {
		// All old rows are deleted before the new ones are inserted. An empty list stores one
		// DUMMY row, and the name is written on every row.
		deleteDBObject(byMuc(muc));
		List<String> rows = contacts.isEmpty() ? java.util.Collections.singletonList(DUMMY) : contacts;
		for (String contact : rows) {
			insert(rowValues(muc, contact, name), (String) null, false);
		}
	}

	public void addContact(String muc, String contact) {
		// The check reads the group's current list, so adding a participant who is already there
		// is ignored. A DUMMY row already present stays.
		if (!getContactsByMuc(muc).contains(contact)) {
			insert(rowValues(muc, contact, null), (String) null, false);
		}
	}

	public void removeContact(String muc, String contact) {
		// The contact condition is added to the group condition, so only this participant's row in
		// this group is deleted.
		deleteDBObject(getWhereString(byMuc(muc), true, CONTACT, true, contact));
		// When the last participant is removed, a DUMMY row keeps the group known.
		if (getContactsByMuc(muc).isEmpty()) {
			insert(rowValues(muc, DUMMY, null), (String) null, false);
		}
	}

	private static android.content.ContentValues rowValues(String muc, String contact, String name) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(MUC, muc);
		values.put(CONTACT, contact);
		values.put(NAME, name);
		return values;
	}

	public void removeMuc(String muc) {
		deleteDBObject(byMuc(muc));
	}

	/**
	 * Renames the group on all of its rows.
	 */
	public void updateNewMuc(String oldMuc, String newMuc) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(MUC, newMuc);
		insert(values, byMuc(oldMuc));
	}
}
