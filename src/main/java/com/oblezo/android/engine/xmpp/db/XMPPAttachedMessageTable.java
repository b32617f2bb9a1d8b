/*
 * Stores one row per attached message, tied to XMPPMessagesTable by MESSAGE_ID. The single
 * instance is made on first use, and the base constructor registers it in DBTables. Each setter
 * updates one column of the rows matching a message id through insert(values, where), which only
 * updates and never adds a row, so addMessage must have stored the row first. updateNewMuc moves
 * every attachment of one conversation to a new id.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.pico.contentsharing.CSObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of attached messages (content sharing), one row per message of XMPPMessagesTable:
 * type, local Uri, thumbnail, extra info (size, duration, location, vCard) and the server's ids.
 */
public class XMPPAttachedMessageTable extends DBBaseTable {

	public static final String TABLE = "XMPPAttachedMessageTable";
	public static final String MESSAGE_ID = "MESSAGE_ID";
	public static final String CONVERSATION = "CONVERSATION";
	public static final String TYPE = "TYPE";
	public static final String CONTENT_URI = "CONTENT_URI";
	public static final String THUMBNAIL = "THUMBNAIL";
	public static final String EXTRA_INFO = "EXTRA_INFO";
	public static final String CONTENT_ID = "CONTENT_ID";
	public static final String ACCESS_TOKEN = "ACCESS_TOKEN";

	private static XMPPAttachedMessageTable instance;

	/**
	 * The first call builds the instance, which also registers the table.
	 */
	public static synchronized XMPPAttachedMessageTable getInstance() {
		if (instance == null) {
			instance = new XMPPAttachedMessageTable();
		}
		return instance;
	}

	private XMPPAttachedMessageTable() {
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		// Holds the recordId of the message in XMPPMessagesTable.
		columns.add(new DBColumn(MESSAGE_ID, null, Long.TYPE));
		columns.add(new DBColumn(CONVERSATION, null, String.class));
		columns.add(new DBColumn(TYPE, null, String.class));
		columns.add(new DBColumn(CONTENT_URI, null, String.class));
		columns.add(new DBColumn(THUMBNAIL, null, byte[].class));
		columns.add(new DBColumn(EXTRA_INFO, null, String.class));
		columns.add(new DBColumn(CONTENT_ID, null, String.class));
		columns.add(new DBColumn(ACCESS_TOKEN, null, String.class));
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

	private StringBuilder byMessage(long id) {
		// The id is compared as text and bound as a parameter rather than written into the SQL.
		return getWhereString(new StringBuilder(), false, MESSAGE_ID, true, String.valueOf(id));
	}

	public void addMessage(CSObject object) {
		// Each call adds a new row, so storing one message twice leaves two rows, and getMessages
		// returns the first.
		insert(object);
	}

	public CSObject getMessages(int recordId) {
		List<CSObject> list = new ArrayList<CSObject>();
		query(new CSObject(), list, byMessage(recordId));
		// null when the message has no attachment row.
		return list.isEmpty() ? null : list.get(0);
	}

	private void set(long id, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// Updates only, so a message with no row is left unchanged.
		insert(values, byMessage(id));
	}

	public void setExtrainfo(long id, String extraInfo) {
		set(id, EXTRA_INFO, extraInfo);
	}

	public String getExtraInfo(long id) {
		// The id is passed on as an int to getMessages.
		CSObject object = getMessages((int) id);
		return object == null ? null : object.extraInfo;
	}

	public void setAccessToken(long id, String accessToken) {
		set(id, ACCESS_TOKEN, accessToken);
	}

	public void setContentId(long id, String contentId) {
		set(id, CONTENT_ID, contentId);
	}

	public void setContent(long id, Uri uri) {
		set(id, CONTENT_URI, uri == null ? null : uri.toString());
	}

	public void setThumbnail(long id, byte[] thumbnail) {
		ContentValues values = new ContentValues();
		values.put(THUMBNAIL, thumbnail);
		insert(values, byMessage(id));
	}

	public void deleteByMessage(long id) {
		deleteDBObject(byMessage(id));
	}

	public void updateNewMuc(String oldMuc, String newMuc) {
		ContentValues values = new ContentValues();
		values.put(CONVERSATION, newMuc);
		// A null oldMuc matches the rows whose CONVERSATION is null.
		insert(values, getWhereString(new StringBuilder(), false, CONVERSATION, true, oldMuc));
	}
}
