/*
 * Connects one shared client to a chat server through Smack and keeps the app's local contact,
 * group and message tables in step with it. connect builds the configuration from preferences and
 * resources and attaches the roster listener, a listener for chat and normal messages, and the
 * group manager before logging in. The connection is published in the field only after login
 * succeeds. Roster pushes update XMPPContactsTable and notify contactRoster; group messages are
 * split off in GroupAwareConnection and read by parseMucMessage. Outgoing texts are stored first,
 * then send records the packet id and a sent or failed status against the stored record.
 */
package com.oblezo.android.engine.xmpp;

import android.util.Log;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mv.muc.JidFixer;
import mv.muc.MVMucIQHolder;
import mv.muc.MVMucManager;
import mv.muc.MVMucMessage;
import mv.muc.MVRoomsQuerying;

/**
 * The chat engine on Smack: logs in with the account's user and password (the SIP credentials), keeps
 * the roster in XMPPContactsTable, sends and stores messages, receipts, typing and group messages,
 * and hands incoming stanzas to XMPPCallbackHandler. The server's address and the groups' host are
 * settings (resources xmpp_server, xmpp_port, xmpp_domain, xmpp_mcast_host).
 */
public class XMPPAdapter {

	private static final String TAG = "XMPPAdapter";
	public static final String RESOURCE = "phone";

	/**
	 * The single instance, created lazily under the class lock in getInstance.
	 */
	private static XMPPAdapter instance;

	private final XMPPContactRoster contactRoster = new XMPPContactRoster();
	private final XMPPMessageList messageList = new XMPPMessageList();
	private final XMPPCallbackHandler callbackHandler = new XMPPCallbackHandler(this);
	private String localJid;
	private String domain;
	/**
	 * Written inside the synchronized connect but read from other threads without the lock; most
	 * readers copy it to a local once, so a concurrent disconnect can't null it between the check
	 * and the use.
	 */
	private volatile XMPPTCPConnection connection;
	private MVMucManager mucManager;
	private String mucHost;

	static {
		// Registered in a static block so the providers exist before any connection parses
		// stanzas; "x" elements in that namespace then arrive as ContentSharingMessage.
		ProviderManager.addIQProvider(MVRoomsQuerying.ELEMENT, MVRoomsQuerying.NAMESPACE, new MVMucIQHolder.Provider());
		ProviderManager.addExtensionProvider("x", "urn:ixlator:xmpp:oob", new ExtensionElementProvider<ContentSharingMessage>() {
			@Override
			public ContentSharingMessage parse(XmlPullParser parser, int initialDepth) {
				return new ContentSharingMessage(parser);
			}
		});
	}

	public static synchronized XMPPAdapter getInstance() {
		if (instance == null) {
			instance = new XMPPAdapter();
		}
		return instance;
	}

	private XMPPAdapter() {
		// Full JIDs pass through unchanged and bare names get the chat domain, so "alice" becomes
		// "alice@" plus getDomain(); the fixer is set once, when the single instance is built.
		MVMucManager.setJidFixer(new JidFixer() {
			@Override
			public String fixJid(String jid) {
				return jid.contains("@") ? jid : getJidFromName(jid);
			}
		});
	}

	/** Chat screens are shown when the branding enables chat. */
	public static boolean isUIEnabled() {
		return PicoUtils.getStringBoolean(R.string.xmpp_enable);
	}

	/** Logs in (on a thread of its own) when chat is enabled and no connection is up. */
	public static void startXMPP() {
		if (!isUIEnabled()) {
			return;
		}
		// connect blocks on network I/O, so it runs off the caller's thread; its result is
		// discarded.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getInstance().connect();
			}
		}, "XMPP start").start();
	}

	public boolean isConnected() {
		XMPPTCPConnection c = connection;
		return c != null && c.isAuthenticated();
	}

	/**
	 * Connects and logs in; the roster then fills XMPPContactsTable. Returns false when the server
	 * can't be reached or refuses the login.
	 */
	public synchronized boolean connect() {
		// Because connect is synchronized, a second caller waits for the first and then returns
		// here instead of opening another connection.
		if (isConnected()) {
			return true;
		}
		// Refreshes domain, which is also the service name below, and stores the username
		// preference read next.
		setLocalJid();
		String user = Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME);
		// No known user means no login is attempted.
		if (user == null) {
			return false;
		}
		SipParams login = LoginManager.getSipParams();
		android.content.Context ctx = AndroidAdapter.getContext();
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setHost(ctx.getString(R.string.xmpp_server))
				.setPort(Integer.parseInt(ctx.getString(R.string.xmpp_port)))
				.setServiceName(domain)
				.setUsernameAndPassword(user, login != null ? login.getSipUserPassword() : Prefs2.getString(Prefs2.PF.SIP_USER_PASS))
				.setResource(RESOURCE)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
				.setSendPresence(true)
				.build();
		mucHost = ctx.getString(R.string.xmpp_mcast_host);
		// The constructor also sets currentConnectionForRoster, so roster pushes received during
		// login can look up their entries.
		XMPPTCPConnection c = new GroupAwareConnection(config);
		try {
			// Listeners are attached before connect so nothing received during login is missed;
			// accept_all approves every subscription request without asking.
			Roster roster = Roster.getInstanceFor(c);
			roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
			roster.addRosterListener(rosterListener);
			c.addSyncStanzaListener(new StanzaListener() {
				@Override
				public void processPacket(Stanza stanza) {
					// The cast holds because the filter passes only chat and normal message
					// stanzas.
					callbackHandler.processMessage((Message) stanza);
				}
			}, new OrFilter(MessageTypeFilter.CHAT, MessageTypeFilter.NORMAL));
			mucManager = new MVMucManager(c, mucHost, new PacketListener() {
				@Override
				public void processPacket(Stanza stanza) {
					// Stanzas other than MVMucMessage reaching this listener are dropped.
					if (stanza instanceof MVMucMessage) {
						callbackHandler.processMucMessage((MVMucMessage) stanza);
					}
				}
			});
			c.connect();
			c.login();
			LastActivityManager.getInstanceFor(c).enable();
			// If anything above throws, the half-built connection is disconnected and the field
			// keeps its previous value.
			connection = c;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "XMPP login failed", e);
			c.disconnect();
			return false;
		}
	}

	public void disconnect() {
		XMPPTCPConnection c = connection;
		// Cleared before disconnecting so other threads stop using it at once.
		connection = null;
		if (c != null) {
			c.disconnect();
		}
	}

	private final RosterListener rosterListener = new RosterListener() {
		@Override
		public void entriesAdded(Collection<String> addresses) {
			storeEntries(addresses);
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			storeEntries(addresses);
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			for (String jid : addresses) {
				XMPPContactsTable.getInstance().removeContact(jid);
			}
			// Deleted contacts are removed from the table one by one, then a single notification
			// carries all of them.
			contactRoster.contactsChanged(new ArrayList<String>(addresses));
		}

		@Override
		public void presenceChanged(Presence presence) {
			String jid = getBareJid(presence.getFrom());
			// Only going offline is recorded: the last-seen time becomes now and typing is
			// cleared, as an unavailable contact can't still be typing; every presence change
			// still notifies.
			if (!presence.isAvailable()) {
				XMPPContactsTable.getInstance().setLastSeen(jid, System.currentTimeMillis());
				contactRoster.setContactTyping(jid, false);
			}
			contactRoster.contactsChanged(jid);
		}
	};

	private void storeEntries(Collection<String> addresses) {
		XMPPTCPConnection c = connection;
		// Before connect publishes the field it is still null, so the connection under
		// construction is used instead.
		Roster roster = Roster.getInstanceFor(c != null ? c : currentConnectionForRoster);
		List<XMPPContact> contacts = new ArrayList<XMPPContact>();
		for (String jid : addresses) {
			RosterEntry entry = roster.getEntry(jid);
			// The name is the roster entry's name, else the user part: an entry for "bob@d" with
			// no name gives "bob"; jidE164 is always the user part.
			String name = entry != null && entry.getName() != null ? entry.getName() : getNameFromJid(jid);
			XMPPContact contact = new XMPPContact(jid, name);
			contact.jidE164 = getNameFromJid(jid);
			contacts.add(contact);
		}
		// One batch write to the table, then one notification for all addresses.
		XMPPContactsTable.getInstance().setContacts(contacts);
		contactRoster.contactsChanged(new ArrayList<String>(addresses));
	}

	/** The connection being set up: roster pushes arrive before login returns. */
	private XMPPTCPConnection currentConnectionForRoster;

	/**
	 * A connection that reads the messages from the groups' host as MVMucMessage, so that
	 * MVMucManager's listener gets them; other stanzas are read by Smack.
	 */
	private class GroupAwareConnection extends XMPPTCPConnection {
		GroupAwareConnection(XMPPTCPConnectionConfiguration config) {
			super(config);
			currentConnectionForRoster = this;
		}

		@Override
		protected void parseAndProcessStanza(XmlPullParser parser) throws Exception {
			// The parser is on the stanza's start tag, so the attribute is read before Smack
			// consumes anything.
			String from = parser.getAttributeValue("", "from");
			if ("message".equals(parser.getName()) && from != null && getBareJid(from).endsWith("@" + mucHost)) {
				processPacket(parseMucMessage(parser));
			} else {
				super.parseAndProcessStanza(parser);
			}
		}
	}

	/** Reads a group message written by MVMucMessage.toXML. */
	static MVMucMessage parseMucMessage(XmlPullParser parser) throws Exception {
		// Attributes are read from the message start tag first; child elements follow in the loop.
		MVMucMessage message = new MVMucMessage();
		message.setTo(parser.getAttributeValue("", "to"));
		message.setFrom(parser.getAttributeValue("", "from"));
		message.setStanzaId(parser.getAttributeValue("", "id"));
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			// Only the end tag at the message's own depth stops the loop, so nested end tags
			// don't, and the parser is left on the message's end tag.
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return message;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			switch (name) {
				case "x-mcast":
					message.groupId = parser.getAttributeValue("", "groupId");
					message.xmlns = parser.getNamespace();
					break;
				case "address":
					// An address of type "new" is a contact being added; every other address,
					// including one with no type, goes to roster.
					if ("new".equals(parser.getAttributeValue("", "type"))) {
						message.newContacts.add(parser.getAttributeValue("", "jid"));
					} else {
						message.roster.add(parser.getAttributeValue("", "jid"));
					}
					break;
				case "received":
					message.receiptsId = parser.getAttributeValue("", "id");
					break;
				// nextText consumes up to this element's end tag, so the next pass sees the
				// following sibling.
				case "subject": message.subject = parser.nextText(); break;
				case "body": message.body = parser.nextText(); break;
				case "url": message.url = parser.nextText(); break;
				case "desc": message.desc = parser.nextText(); break;
				case "accessToken": message.accessToken = parser.nextText(); break;
				case "contentId": message.contentId = parser.nextText(); break;
				case "name": message.name = parser.nextText(); break;
				case "latitude": message.latitude = parser.nextText(); break;
				case "longitude": message.longitude = parser.nextText(); break;
				// Unknown start tags are passed over, but their children are still checked by the
				// same switch.
				default: break;
			}
		}
	}

	XMPPTCPConnection getConnection() {
		return connection;
	}

	MVMucManager getMucManager() {
		return mucManager;
	}

	public XMPPContactRoster getContactRoster() {
		return contactRoster;
	}

	public XMPPMessageList getMessageList() {
		return messageList;
	}

	public String getLocalJid() {
		if (localJid == null) {
			setLocalJid();
		}
		return localJid;
	}

	/** The account's JID from the login: the SIP user at the chat domain. */
	public void setLocalJid() {
		SipParams login = LoginManager.getSipParams();
		// The user comes from the current SIP login, else the stored SIP username, else the XMPP
		// username stored before.
		String user = login != null ? login.getSipUserName() : Prefs2.getString(Prefs2.PF.SIP_USERNAME);
		if (user == null) {
			user = Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME);
		}
		setLocalJid(user, AndroidAdapter.getContext().getString(R.string.xmpp_domain));
	}

	public void setLocalJid(String user, String domain) {
		this.domain = domain;
		Prefs2.setString(Prefs2.PF.XMPP_LOCAL_USERNAME, user);
		Prefs2.setString(Prefs2.PF.XMPP_DOMAIN, domain);
		// A null user gives a null local JID, which is also what MVMucManager receives.
		localJid = user == null ? null : user + "@" + domain;
		MVMucManager.setLocalJid(localJid);
	}

	public String getDomain() {
		if (domain == null) {
			setLocalJid();
		}
		return domain;
	}

	/** The user part of a JID ("972501234567@host/res" gives "972501234567"). */
	public String getNameFromJid(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		// Without '@' the whole string is returned.
		return at < 0 ? jid : jid.substring(0, at);
	}

	public String getJidFromName(String name) {
		return name + "@" + getDomain();
	}

	public static String getBareJid(String jid) {
		if (jid == null) {
			return null;
		}
		// "bob@d/phone" gives "bob@d"; a JID without a slash comes back unchanged.
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/** The sender of a group message: its from names the participant as resource. */
	public String getJidFromResource(String jid) {
		if (jid == null) {
			return null;
		}
		// "r1@h/bob" gives "bob@" plus the domain, "r1@h/bob@d" gives "bob@d", and input without a
		// slash is used whole.
		int slash = jid.indexOf('/');
		String participant = slash < 0 ? jid : jid.substring(slash + 1);
		return participant.contains("@") ? participant : getJidFromName(participant);
	}

	/** A participant's name as a group's title shows it. */
	public String getMucName(String jid) {
		XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
		// Falls back to the user part when no stored contact has a name.
		return contact != null && contact.name != null ? contact.name : getNameFromJid(jid);
	}

	/** Asks the user for its presence (subscription) and adds it to the roster. */
	public boolean addUser(String jid, String name) {
		try {
			// Any exception, including one raised with no connection, is logged and gives false.
			Roster.getInstanceFor(connection).createEntry(jid, name, null);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "addUser", e);
			return false;
		}
	}

	public LastActivity getLastActivity(String jid) {
		try {
			return LastActivityManager.getInstanceFor(connection).getLastActivity(jid);
		} catch (Exception e) {
			Log.e(TAG, "getLastActivity", e);
			return null;
		}
	}

	/**
	 * Stores and sends a text; an empty text is not sent. Returns false when it could not be sent
	 * (the message stays, marked failed).
	 */
	public boolean sendMessage(String jid, String text, boolean isGroup) {
		// Blank or whitespace-only texts are neither stored nor sent.
		if (text == null || text.trim().isEmpty()) {
			return false;
		}
		// Stored before sending so the message shows even when sending fails; send writes the
		// outcome against message.recordId.
		XMPPMessage message = messageList.addMessage(jid, getLocalJid(), text, true, isGroup, false, null, false);
		boolean sent = send(jid, text, isGroup, null, message.recordId);
		// Listeners are notified only after send has written the status.
		messageList.messageListChanged(jid, true);
		return sent;
	}

	/**
	 * Sends an attached message stored before (details.recordId), once its content is on the server;
	 * without details (a forwarded text) it is a text.
	 */
	public boolean sendMessage(String jid, String body, boolean isGroup, ContentSharingMessage.ContentSharingMessageDetails details) {
		if (details == null) {
			return sendMessage(jid, body, isGroup);
		}
		// Uses the record stored earlier; nothing new is added to messageList here.
		boolean sent = send(jid, body, isGroup, details, details.recordId);
		messageList.messageListChanged(jid, false);
		return sent;
	}

	private boolean send(String jid, String body, boolean isGroup, ContentSharingMessage.ContentSharingMessageDetails details, long recordId) {
		XMPPTCPConnection c = connection;
		String packetId = null;
		boolean sent = false;
		try {
			// Thrown so that the catch is taken and the record is still updated below, as failed
			// with a null packet id.
			if (c == null || !c.isAuthenticated()) {
				throw new IllegalStateException("not connected");
			}
			if (isGroup) {
				ensureRoom(jid);
				if (details == null) {
					packetId = mucManager.message(jid, body, null);
				} else {
					// A location gives its location string, a vCard with text gives that text,
					// other types give their name (a vCard without text gives "VCARD"), and no
					// type gives null.
					String desc = details.getDescription() == ContentType.LOCATION ? details.getLocationStr()
							: details.getDescription() == ContentType.VCARD && details.getVcard() != null ? details.getVcard()
							: details.getDescription() == null ? null : details.getDescription().name();
					packetId = mucManager.oob(jid, body, desc, details.getAccessToken(), details.getContentId(), null);
				}
				// A group send counts only when the manager returned a non-empty id.
				sent = packetId != null && !packetId.isEmpty();
			} else {
				Message message = new Message(jid, Message.Type.chat);
				message.setBody(body);
				message.addExtension(new DeliveryReceiptRequest());
				if (details != null) {
					message.addExtension(new ContentSharingMessage(details));
				}
				// The id is taken before sending, so it is recorded even if sendStanza throws.
				packetId = message.getStanzaId();
				c.sendStanza(message);
				sent = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "send failed", e);
		}
		// Runs for every outcome, success or failure.
		XMPPMessagesTable.getInstance().setPacketId(recordId, packetId, sent ? XMPPMessage.STATUS_SENT : XMPPMessage.STATUS_FAILED);
		return sent;
	}

	/** A group stored before this login is known to the group manager again; false offline. */
	private boolean ensureRoom(String groupId) {
		if (!isConnected()) {
			return false;
		}
		// A room missing from the manager is rebuilt from the tables: its title is the stored
		// contact's name or the id itself, and the DUMMY placeholder is left out of the members.
		if (mucManager.getMVMucRoom(groupId) == null) {
			XMPPContact contact = XMPPContactsTable.getInstance().getContact(groupId);
			List<String> roster = XMPPMucsTable.getInstance().getContactsByMuc(groupId);
			roster.remove(XMPPMucsTable.DUMMY);
			mucManager.putRoom(groupId, contact == null ? groupId : contact.name, roster);
		}
		return true;
	}

	public void sendTypingMessage(String jid, boolean isTyping) {
		try {
			Message message = new Message(jid, Message.Type.chat);
			message.addExtension(new ChatStateExtension(isTyping ? ChatState.composing : ChatState.paused));
			// Failures, including a missing connection, are only logged.
			connection.sendStanza(message);
		} catch (Exception e) {
			Log.e(TAG, "sendTypingMessage", e);
		}
	}

	void sendStanza(Stanza stanza) {
		try {
			connection.sendStanza(stanza);
		} catch (Exception e) {
			Log.e(TAG, "sendStanza", e);
		}
	}

	/** Creates a group; the contacts are invited with mvMucInvite. Returns the group id, null offline. */
	public String mvMucCreateRoom(String subject, String name) {
		if (!isConnected()) {
			return null;
		}
		// The new group is stored as a contact flagged isGroup and as a group with no members yet.
		String groupId = mucManager.createRoom(subject, name);
		XMPPContact group = new XMPPContact(groupId, subject);
		group.isGroup = true;
		XMPPContactsTable.getInstance().setContact(group);
		XMPPMucsTable.getInstance().setMuc(groupId, subject, new ArrayList<String>());
		return groupId;
	}

	public boolean mvMucInvite(String roomId, List<String> contacts) {
		// Members are stored only after the manager accepts the invite; the DUMMY placeholder is
		// removed once real members exist.
		if (!ensureRoom(roomId) || !mucManager.invite(roomId, contacts)) {
			return false;
		}
		for (String contact : contacts) {
			XMPPMucsTable.getInstance().addContact(roomId, contact);
		}
		XMPPMucsTable.getInstance().removeContact(roomId, XMPPMucsTable.DUMMY);
		return true;
	}

	public boolean mvMucleaveRoom(String roomId) {
		// Leaving is not attempted while offline.
		return ensureRoom(roomId) && mucManager.leaving(roomId);
	}

	public void putRoom(String roomId, String name, List<String> contacts) {
		// Does nothing until a first connect has created the manager.
		if (mucManager != null) {
			mucManager.putRoom(roomId, name, contacts);
		}
	}

}
