/*
 * Represents a row of XMPPMessagesTable. getValues turns the fields into columns and setValues
 * fills them back by column name, with booleans stored as 1 or 0. recordId mirrors _id. The
 * content-sharing details are not stored in the row; XMPPMessagesTable sets them through
 * setContent after a read.
 */
package com.oblezo.android.engine.xmpp.messages;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;

import java.util.List;

/**
 * One chat message, as stored in XMPPMessagesTable. An attached message (content sharing) carries the
 * details of its content.
 */
public class XMPPMessage extends DBObject {

	/**
	 * Values of the STATUS column.
	 */
	public static final int STATUS_SENDING = 0;
	public static final int STATUS_SENT = 1;
	public static final int STATUS_DELIVERED = 2;
	public static final int STATUS_FAILED = 3;
	public static final int STATUS_RECEIVED = 4;

	/**
	 * The row id as an int, set from _id in setValues and by XMPPMessagesTable.addMessage.
	 */
	public int recordId;
	/** The chat: a bare JID or a group id. */
	public String conversation;
	/** The sender: the bare JID, in a group the sender's JID; the local JID for outgoing messages. */
	public String contact;
	public String contactName;
	public String body;
	public long createTime;
	public boolean outgoing;
	public int status;
	public boolean isGroupChat;
	public boolean isAttached;
	public String packetId;
	/**
	 * Not written by getValues. It stays null unless XMPPMessagesTable finds attachment details
	 * for this message.
	 */
	private ContentSharingMessage.ContentSharingMessageDetails content;

	public ContentSharingMessage.ContentSharingMessageDetails getContent() {
		return content;
	}

	public void setContent(ContentSharingMessage.ContentSharingMessageDetails content) {
		this.content = content;
	}

	@Override
	public ContentValues getValues() {
		// _id is left out, so the id comes from the table.
		ContentValues values = new ContentValues();
		values.put(XMPPMessagesTable.CONVERSATION, conversation);
		values.put(XMPPMessagesTable.CONTACT, contact);
		values.put(XMPPMessagesTable.CONTACT_NAME, contactName);
		values.put(XMPPMessagesTable.BODY, body);
		values.put(XMPPMessagesTable.CREATE_TIME, createTime);
		values.put(XMPPMessagesTable.OUTGOING, outgoing ? 1 : 0);
		values.put(XMPPMessagesTable.STATUS, status);
		values.put(XMPPMessagesTable.IS_GROUP_CHAT, isGroupChat ? 1 : 0);
		values.put(XMPPMessagesTable.IS_ATTACHED, isAttached ? 1 : 0);
		values.put(XMPPMessagesTable.PACKET_ID, packetId);
		return values;
	}

	@Override
	public void setValues(List<DBColumn> rowColumns) {
		for (DBColumn col : rowColumns) {
			Object v = col.columnValue;
			switch (col.columnName) {
				// recordId is kept equal to _id.
				case "_id": _id = ((Number) v).longValue(); recordId = (int) _id; break;
				case XMPPMessagesTable.CONVERSATION: conversation = (String) v; break;
				case XMPPMessagesTable.CONTACT: contact = (String) v; break;
				case XMPPMessagesTable.CONTACT_NAME: contactName = (String) v; break;
				case XMPPMessagesTable.BODY: body = (String) v; break;
				case XMPPMessagesTable.CREATE_TIME: createTime = (Long) v; break;
				// The Integer column is turned back into a boolean by intToBoolean, the reverse of
				// the 1 or 0 written in getValues.
				case XMPPMessagesTable.OUTGOING: outgoing = intToBoolean((Integer) v); break;
				case XMPPMessagesTable.STATUS: status = (Integer) v; break;
				case XMPPMessagesTable.IS_GROUP_CHAT: isGroupChat = intToBoolean((Integer) v); break;
				case XMPPMessagesTable.IS_ATTACHED: isAttached = intToBoolean((Integer) v); break;
				case XMPPMessagesTable.PACKET_ID: packetId = (String) v; break;
				default: break;
			}
		}
	}

	@Override
	public DBObject createNewObject() {
		return new XMPPMessage();
	}
}
