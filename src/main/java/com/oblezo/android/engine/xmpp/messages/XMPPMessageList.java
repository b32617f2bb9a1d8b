package com.oblezo.android.engine.xmpp.messages;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.ContentType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages of all chats (kept in XMPPMessagesTable): stores incoming and outgoing ones, keeps each
 * chat's unread count and last message time, and tells the listeners of every change.
 */
public class XMPPMessageList {

	public interface MessageListChangedListener {
		void messageListChanged(String jid, boolean added);
	}

	private final List<MessageListChangedListener> listeners = new CopyOnWriteArrayList<MessageListChangedListener>();

	public void registerMessageListChangedListener(MessageListChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterMessageListChangedListener(MessageListChangedListener listener) {
		listeners.remove(listener);
	}

	public void messageListChanged(String jid) {
		messageListChanged(jid, false);
	}

	public void messageListChanged(String jid, boolean added) {
		for (MessageListChangedListener listener : listeners) {
			listener.messageListChanged(jid, added);
		}
	}

	public List<XMPPMessage> getConversation(String jid) {
		return XMPPMessagesTable.getInstance().getConversation(jid);
	}

	/**
	 * Stores a message of the chat jid; an unknown chat partner is added as an unknown contact. An
	 * incoming message counts as unread unless countUnread is false (its chat is open).
	 */
	public XMPPMessage addMessage(String jid, String sender, String body, boolean outgoing, boolean isGroup,
								  boolean isAttached, String packetId, boolean countUnread) {
		XMPPMessage message = new XMPPMessage();
		message.conversation = jid;
		message.contact = sender;
		message.body = body == null ? "" : body;
		message.createTime = System.currentTimeMillis();
		message.outgoing = outgoing;
		message.status = outgoing ? XMPPMessage.STATUS_SENDING : XMPPMessage.STATUS_RECEIVED;
		message.isGroupChat = isGroup;
		message.isAttached = isAttached;
		message.packetId = packetId;
		XMPPContactsTable contacts = XMPPContactsTable.getInstance();
		XMPPContact contact = contacts.getContact(jid);
		if (contact == null) {
			contact = new XMPPContact(jid, isGroup ? jid : XMPPAdapter.getInstance().getNameFromJid(jid));
			contact.isGroup = isGroup;
			contact.unknownContact = !isGroup;
			contacts.setContact(contact);
		}
		contacts.setLastMessageTime(jid, message.createTime);
		if (!outgoing && countUnread) {
			contacts.setUnread(jid, contact.unread + 1);
		}
		XMPPMessagesTable.getInstance().addMessage(message);
		return message;
	}

	public long addOutgoingCSTmpMessage(String jid, String body, boolean isGroup, Uri uri, ContentType type) {
		return addOutgoingCSTmpMessage(jid, body, isGroup, uri, type, null, null);
	}

	/**
	 * Stores an outgoing attached message before its upload: the message and its content (local Uri,
	 * thumbnail, the video's file name as extra info). Returns the message id.
	 */
	public long addOutgoingCSTmpMessage(String jid, String body, boolean isGroup, Uri uri, ContentType type, byte[] thumbnail, String videoFileName) {
		XMPPMessage message = addMessage(jid, XMPPAdapter.getInstance().getLocalJid(), body, true, isGroup, true, null, false);
		CSObject content = new CSObject();
		content.messageId = message.recordId;
		content.conversation = jid;
		content.type = type;
		content.contentUri = uri == null ? null : uri.toString();
		content.thumbnail = thumbnail;
		content.extraInfo = videoFileName;
		XMPPAttachedMessageTable.getInstance().addMessage(content);
		return message.recordId;
	}

	/** Stores a location forwarded from another chat: its content is on the server already. */
	public long forwardLocation(String jid, String body, boolean isGroup, byte[] thumbnail, String contentId) {
		long id = addOutgoingCSTmpMessage(jid, body, isGroup, null, ContentType.LOCATION, thumbnail, null);
		XMPPAttachedMessageTable.getInstance().setContentId(id, contentId);
		return id;
	}

	/** Deletes a chat's messages; with removeContact also the chat itself. */
	public void deleteConversation(String jid, boolean removeContact) {
		for (XMPPMessage message : getConversation(jid)) {
			XMPPAttachedMessageTable.getInstance().deleteByMessage(message.recordId);
		}
		XMPPMessagesTable.getInstance().deleteConversation(jid);
		XMPPContactsTable.getInstance().setLastMessageTime(jid, 0);
		XMPPContactsTable.getInstance().setUnread(jid, 0);
		if (removeContact) {
			XMPPContactsTable.getInstance().removeContact(jid);
		}
		messageListChanged(jid, false);
	}

	public void deleteMessage(String jid, List<XMPPMessage> messages) {
		for (XMPPMessage message : messages) {
			XMPPMessagesTable.getInstance().deleteMessage(message.recordId);
		}
		XMPPMessage last = XMPPMessagesTable.getInstance().getLastMessage(jid);
		XMPPContactsTable.getInstance().setLastMessageTime(jid, last == null ? 0 : last.createTime);
		messageListChanged(jid, false);
	}

	public void resetUnreadMessages(String jid) {
		XMPPContactsTable.getInstance().setUnread(jid, 0);
	}
}
