/*
 * Maps one row of XMPPNativeJidsTable. getValues writes the three data fields under that table's
 * column names and leaves out _id. setValues reads a row back by column name, and createNewObject
 * gives the base code a fresh instance for each row.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

/**
 * A JID found for a native address-book contact, for the account of one local JID.
 */
public class XMPPNativeJidEntry extends DBObject {

	public long contactId;
	public String jid;
	public String localJid;

	public XMPPNativeJidEntry() {
	}

	public XMPPNativeJidEntry(long contactId, String jid, String localJid) {
		this.contactId = contactId;
		this.jid = jid;
		this.localJid = localJid;
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(XMPPNativeJidsTable.CONTACT_ID, contactId);
		values.put(XMPPNativeJidsTable.JID, jid);
		values.put(XMPPNativeJidsTable.LOCAL_JID, localJid);
		return values;
	}

	@Override
	public void setValues(List<DBColumn> rowColumns) {
		for (DBColumn col : rowColumns) {
			if ("_id".equals(col.columnName)) {
				// Read through Number, so the id converts whether it comes as Integer or Long.
				_id = ((Number) col.columnValue).longValue();
			} else if (XMPPNativeJidsTable.CONTACT_ID.equals(col.columnName)) {
				// CONTACT_ID is declared with Long.TYPE in XMPPNativeJidsTable, so its value is
				// cast to Long.
				contactId = (Long) col.columnValue;
			} else if (XMPPNativeJidsTable.JID.equals(col.columnName)) {
				jid = (String) col.columnValue;
			} else if (XMPPNativeJidsTable.LOCAL_JID.equals(col.columnName)) {
				localJid = (String) col.columnValue;
			}
		}
	}

	@Override
	public DBObject createNewObject() {
		return new XMPPNativeJidEntry();
	}
}
