/*
 * Stores chat messages as a lazily created singleton over DBBaseTable, with XMPPMessage as the row
 * type. addMessage inserts a row and copies the new id into the message. Reads by id or by
 * conversation go through withContent, which loads each attached message's details from
 * XMPPAttachedMessageTable by recordId. Status and packet-id updates, deletes and conversation
 * renames are where-clause writes on PACKET_ID, _id or CONVERSATION.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.ContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat messages of all conversations, oldest first; an attached message's content is in
 * XMPPAttachedMessageTable under the message's id.
 */
public class XMPPMessagesTable extends DBBaseTable {

	public static final String TABLE = "XMPPMessagesTable";
	public static final String CONVERSATION = "CONVERSATION";
	public static final String CONTACT = "CONTACT";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String BODY = "BODY";
	public static final String CREATE_TIME = "CREATE_TIME";
	public static final String OUTGOING = "OUTGOING";
	public static final String STATUS = "STATUS";
	public static final String IS_GROUP_CHAT = "IS_GROUP_CHAT";
	public static final String IS_ATTACHED = "IS_ATTACHED";
	public static final String PACKET_ID = "PACKET_ID";

	private static XMPPMessagesTable instance;

	public static synchronized XMPPMessagesTable getInstance() {
		if (instance == null) {
			instance = new XMPPMessagesTable();
		}
		return instance;
	}

	private XMPPMessagesTable() {
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(CONVERSATION, null, String.class));
		columns.add(new DBColumn(CONTACT, null, String.class));
		columns.add(new DBColumn(CONTACT_NAME, null, String.class));
		columns.add(new DBColumn(BODY, null, String.class));
		columns.add(new DBColumn(CREATE_TIME, null, Long.TYPE));
		columns.add(new DBColumn(OUTGOING, null, Integer.TYPE));
		columns.add(new DBColumn(STATUS, null, Integer.TYPE));
		columns.add(new DBColumn(IS_GROUP_CHAT, null, Integer.TYPE));
		columns.add(new DBColumn(IS_ATTACHED, null, Integer.TYPE));
		columns.add(new DBColumn(PACKET_ID, null, String.class));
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
	 * An exact-match condition on the row id, which is passed as a string.
	 */
	private StringBuilder byId(long id) {
		return getWhereString(new StringBuilder(), false, "_id", true, String.valueOf(id));
	}

	/** Stores a new message; its recordId is set. */
	public long addMessage(XMPPMessage message) {
		// insert returns the new row id. recordId keeps it as an int because withContent looks
		// attachments up by recordId.
		long id = insert(message);
		message.recordId = (int) id;
		return id;
	}

	/**
	 * Returns null when no row has this id; otherwise the message comes back with its attachment
	 * details filled in.
	 */
	public XMPPMessage getMessage(long id) {
		List<XMPPMessage> list = new ArrayList<XMPPMessage>();
		query(new XMPPMessage(), list, byId(id));
		if (list.isEmpty()) {
			return null;
		}
		return withContent(list).get(0);
	}

	/** The messages of one chat, oldest first. */
	public List<XMPPMessage> getConversation(String jid) {
		List<XMPPMessage> list = new ArrayList<XMPPMessage>();
		// The _id tie-break keeps messages with equal CREATE_TIME in insertion order.
		query(new XMPPMessage(), list, getWhereString(new StringBuilder(), false, CONVERSATION, true, jid), CREATE_TIME + ", _id");
		return withContent(list);
	}

	public XMPPMessage getLastMessage(String jid) {
		// Loads and enriches the whole conversation, then takes its last element, or null for an
		// empty chat.
		List<XMPPMessage> list = getConversation(jid);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/**
	 * Only messages flagged isAttached are looked up. When XMPPAttachedMessageTable has no entry
	 * for the message, its content stays null.
	 */
	private List<XMPPMessage> withContent(List<XMPPMessage> list) {
		for (XMPPMessage message : list) {
			if (message.isAttached) {
				CSObject cs = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
				if (cs != null) {
					ContentSharingMessage.ContentSharingMessageDetails details =
							new ContentSharingMessage.ContentSharingMessageDetails(cs.contentId, cs.accessToken, cs.type);
					if (cs.extraInfo != null && (cs.type == ContentType.LOCATION || cs.type == ContentType.VCARD)) {
						// a location's extra info ends with "lat@lng"; a vCard's is its text
						String[] parts = cs.extraInfo.split("@");
						details.setDescription(cs.type == ContentType.VCARD || parts.length < 2 ? cs.extraInfo
								: parts[parts.length - 2] + "@" + parts[parts.length - 1]);
					}
					// The details carry the message row id so that later code can refer back to
					// the row.
					details.recordId = message.recordId;
					message.setContent(details);
				}
			}
		}
		return list;
	}

	/**
	 * Writes the status to every row that has this packet id.
	 */
	public void setStatusByPacketId(String packetId, int status) {
		ContentValues values = new ContentValues();
		values.put(STATUS, status);
		insert(values, getWhereString(new StringBuilder(), false, PACKET_ID, true, packetId));
	}

	/**
	 * Stores the packet id and status together on one row, chosen by its local id.
	 */
	public void setPacketId(long id, String packetId, int status) {
		ContentValues values = new ContentValues();
		values.put(PACKET_ID, packetId);
		values.put(STATUS, status);
		insert(values, byId(id));
	}

	/**
	 * Returns the conversation of the first row with this packet id, or null when none has it.
	 */
	public String getConversationByPacketId(String packetId) {
		List<XMPPMessage> list = new ArrayList<XMPPMessage>();
		query(new XMPPMessage(), list, getWhereString(new StringBuilder(), false, PACKET_ID, true, packetId));
		return list.isEmpty() ? null : list.get(0).conversation;
	}

	public void deleteMessage(long id) {
		// Removes the message row first, then the attachment entries stored under the same id.
		deleteDBObject(byId(id));
		XMPPAttachedMessageTable.getInstance().deleteByMessage(id);
	}

	public void deleteConversation(String jid) {
		// Deletes only rows of this table; unlike deleteMessage, it does not call
		// XMPPAttachedMessageTable.
		deleteDBObject(getWhereString(new StringBuilder(), false, CONVERSATION, true, jid));
	}

	/**
	 * Moves every message of the old conversation id to the new one.
	 */
	public void updateNewMuc(String oldMuc, String newMuc) {
		ContentValues values = new ContentValues();
		values.put(CONVERSATION, newMuc);
		insert(values, getWhereString(new StringBuilder(), false, CONVERSATION, true, oldMuc));
	}
}
