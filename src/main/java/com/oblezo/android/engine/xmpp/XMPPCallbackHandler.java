/*
 * Turns incoming chat-server stanzas into stored messages, state changes and listener calls.
 * processMessage handles one-to-one stanzas: a delivery receipt marks our sent message delivered,
 * a chat state sets the typing flag, and a body or attachment is stored through the message list,
 * acknowledged if asked, and notified. processMucMessage first splits off bare group receipts,
 * then rebuilds the participant list, creates the group contact on first sight, updates the group
 * tables and the adapter's room, and acts on the namespace. Both read the shared static CurrentJid
 * to decide what counts as unread and what gets notified.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.ContentType;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

import java.util.ArrayList;
import java.util.List;

import mv.muc.MVMucManager;
import mv.muc.MVMucMessage;

/**
 * Handles the stanzas the chat server sends: messages (with content-sharing attachments), delivery
 * receipts and typing, and the group messages (invite, message, attachment, subject, icon, leaving).
 * It stores them through the tables and tells the roster's and the message list's listeners; a message for a chat
 * that is not open is also notified.
 */
public class XMPPCallbackHandler {

	/** The chat open on the screen: its messages are not counted as unread. */
	public static String CurrentJid;

	private final XMPPAdapter adapter;

	XMPPCallbackHandler(XMPPAdapter adapter) {
		this.adapter = adapter;
	}

	void processMessage(Message message) {
		// Receipts, typing and messages are all keyed by the bare JID, so every resource of one
		// contact shares one conversation.
		String jid = XMPPAdapter.getBareJid(message.getFrom());
		DeliveryReceipt receipt = DeliveryReceipt.from(message);
		// A receipt does not end processing; the same stanza may still carry a chat state or a
		// body.
		if (receipt != null) {
			delivered(receipt.getId());
		}
		ChatStateExtension state = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
		if (state != null) {
			// Only composing sets the flag; any other chat state clears it.
			adapter.getContactRoster().setContactTyping(jid, state.getChatState() == ChatState.composing);
			// Receipts and typing refresh with false; a newly stored message refreshes with true.
			adapter.getMessageList().messageListChanged(jid, false);
		}
		// The extension is used only when it was parsed into a ContentSharingMessage; otherwise cs
		// stays null.
		ContentSharingMessage cs = message.getExtension("x", "urn:ixlator:xmpp:oob") instanceof ContentSharingMessage
				? (ContentSharingMessage) message.getExtension("x", "urn:ixlator:xmpp:oob") : null;
		// A stanza with neither body nor attachment stops here, so it is not stored, acknowledged
		// or notified.
		if (message.getBody() == null && cs == null) {
			return;
		}
		// A real message ends typing even when no chat state came with it.
		adapter.getContactRoster().setContactTyping(jid, false);
		// The last argument is true unless this chat is the open one, and the stanza id is stored
		// as the packet id that delivered() looks up.
		XMPPMessage stored = adapter.getMessageList().addMessage(jid, jid, message.getBody(), false, false,
				cs != null, message.getStanzaId(), !jid.equals(CurrentJid));
		if (cs != null) {
			// attach needs the recordId that addMessage just assigned, so it must run after the
			// store.
			attach(stored, cs.getContentSharingMessageDetails());
		}
		if (DeliveryReceiptRequest.from(message) != null) {
			// The ack goes to the full from-address, so it reaches the sending resource, and
			// carries the incoming stanza id.
			Message ack = new Message(message.getFrom(), Message.Type.chat);
			ack.addExtension(new DeliveryReceipt(message.getStanzaId()));
			adapter.sendStanza(ack);
		}
		if (!jid.equals(CurrentJid)) {
			// For an attachment sent without a body, the notification text is null.
			NotificationUtils.getInstance().addNotificationXMPPNewMessage(jid, message.getBody());
		}
		adapter.getMessageList().messageListChanged(jid, true);
		adapter.getContactRoster().contactsChanged(jid);
	}

	/**
	 * An unknown packet id changes nothing; a known one sets the status and refreshes only its
	 * conversation.
	 */
	private void delivered(String packetId) {
		String conversation = XMPPMessagesTable.getInstance().getConversationByPacketId(packetId);
		if (conversation != null) {
			XMPPMessagesTable.getInstance().setStatusByPacketId(packetId, XMPPMessage.STATUS_DELIVERED);
			adapter.getMessageList().messageListChanged(conversation, false);
		}
	}

	/** Stores an incoming attachment and fetches its content from the content-sharing server. */
	private void attach(XMPPMessage message, ContentSharingMessage.ContentSharingMessageDetails details) {
		CSObject content = new CSObject();
		content.messageId = message.recordId;
		content.conversation = message.conversation;
		content.type = details.getDescription();
		content.contentId = details.getContentId();
		content.accessToken = details.getAccessToken();
		// A LOCATION attachment keeps its location string as extra info; every other type keeps
		// the vCard.
		content.extraInfo = details.getDescription() == ContentType.LOCATION ? details.getLocationStr() : details.getVcard();
		XMPPAttachedMessageTable.getInstance().addMessage(content);
		// The row is stored either way, but a download starts only when there is a content id.
		if (details.getContentId() != null) {
			CSHandler.getInstanec().downloadContent(message.conversation, message.recordId, details.getContentId(), details.getAccessToken());
		}
	}

	void processMucMessage(MVMucMessage message) {
		// A pure receipt has receiptsId but no groupId; anything with a groupId is handled as a
		// group message.
		if (message.receiptsId != null && message.groupId == null) {
			delivered(message.receiptsId);
			return;
		}
		String groupId = message.groupId;
		String sender = adapter.getJidFromResource(message.getFrom());
		// Roster, then new contacts, then the sender, all bare, without duplicates or the local
		// user. Example: roster [a@x/r, b@x], new [b@x], sender c@x, local a@x gives [b@x, c@x].
		List<String> participants = new ArrayList<String>();
		for (String jid : message.roster) {
			addParticipant(participants, jid);
		}
		for (String jid : message.newContacts) {
			addParticipant(participants, jid);
		}
		addParticipant(participants, sender);
		XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);
		// The first message of an unknown group creates its contact, named by the subject or else
		// the group id.
		if (group == null) {
			group = new XMPPContact(groupId, message.subject == null ? groupId : message.subject);
			group.isGroup = true;
			XMPPContactsTable.getInstance().setContact(group);
		}
		String ns = message.xmlns;
		if (MVMucMessage.LEAVING.equals(ns)) {
			// The sender was added above, so a leaving sender must be taken out again here and in
			// the table.
			participants.remove(sender);
			XMPPMucsTable.getInstance().removeContact(groupId, sender);
		} else {
			XMPPMucsTable.getInstance().setMuc(groupId, group.name, participants);
		}
		// The room is updated for every kind of group message, with the name stored before any
		// subject change below.
		adapter.putRoom(groupId, group.name, participants);
		if (MVMucMessage.SUBJECT.equals(ns) && message.subject != null) {
			XMPPContactsTable.getInstance().setName(groupId, message.subject);
		} else if (MVMucMessage.ICON.equals(ns) && message.url != null) {
			CSHandler.getInstanec().downloadIcon(groupId, message.url);
		} else if (MVMucMessage.MESSAGE.equals(ns) || MVMucMessage.OOB.equals(ns)) {
			// An attachment with no body stores its url as the text.
			boolean attached = MVMucMessage.OOB.equals(ns);
			// an attachment's text travels as its url (MVMucManager.oob has no body)
			XMPPMessage stored = adapter.getMessageList().addMessage(groupId, sender,
					attached && message.body == null ? message.url : message.body, false, true,
					attached, message.getStanzaId(), !groupId.equals(CurrentJid));
			if (attached) {
				attach(stored, new ContentSharingMessage.ContentSharingMessageDetails(message.contentId, message.accessToken, message.desc));
			}
			if (!groupId.equals(CurrentJid)) {
				// The notification shows the stored text, so an attachment notifies with its url.
				NotificationUtils.getInstance().addNotificationXMPPNewMessage(groupId, stored.body, groupId);
			}
			MVMucManager manager = adapter.getMucManager();
			// The receipt for a group message is sent only when the adapter has a group manager.
			if (manager != null) {
				manager.sendReceiptMessage(message);
			}
			adapter.getMessageList().messageListChanged(groupId, true);
		}
		// Contact listeners hear of every non-receipt group message, including subject, icon and
		// leaving.
		adapter.getContactRoster().contactsChanged(groupId);
	}

	private void addParticipant(List<String> participants, String jid) {
		// A JID that yields no bare form is skipped.
		String bare = XMPPAdapter.getBareJid(jid);
		if (bare != null && !bare.equals(adapter.getLocalJid()) && !participants.contains(bare)) {
			participants.add(bare);
		}
	}
}
