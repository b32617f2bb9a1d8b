/*
 * Gives the screens their view of contacts and groups, read from XMPPContactsTable on every call
 * with no cache. Filtering is a case-insensitive substring test on name or JID, and the other
 * lists narrow that result. The typing set lives only in memory and changes without notifying
 * anyone. Listeners are called in a loop over a copy-on-write list, so a listener may unregister
 * during its own callback without breaking the loop.
 */
package com.oblezo.android.engine.xmpp.contact;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat partners as the screens see them (read from XMPPContactsTable), who is typing now, and the
 * listeners told of every change.
 */
public class XMPPContactRoster {

	public interface ContactChangedListener {
		void contactsChanged(List<String> jids);
	}

	private final List<ContactChangedListener> listeners = new CopyOnWriteArrayList<ContactChangedListener>();
	/**
	 * A concurrent set, so stanza handling and the screens may touch it from different threads.
	 */
	private final Set<String> typing = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public void registerOnContactChangedListener(ContactChangedListener listener) {
		// Registering the same listener twice still calls it once per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterOnContactChangedListener(ContactChangedListener listener) {
		listeners.remove(listener);
	}

	public void contactsChanged(String jid) {
		List<String> jids = new ArrayList<String>();
		jids.add(jid);
		contactsChanged(jids);
	}

	public void contactsChanged(List<String> jids) {
		for (ContactChangedListener listener : listeners) {
			listener.contactsChanged(jids);
		}
	}

	public XMPPContact getContact(String jid) {
		return XMPPContactsTable.getInstance().getContact(jid);
	}

	/** The contacts whose name or JID holds the filter (all for null or ""), by name. */
	public List<XMPPContact> getContacts(String filter) {
		List<XMPPContact> result = new ArrayList<XMPPContact>();
		for (XMPPContact contact : XMPPContactsTable.getInstance().getContacts()) {
			if (matches(contact, filter)) {
				result.add(contact);
			}
		}
		return result;
	}

	/** The chats that hold messages, the latest first. */
	public List<XMPPContact> getContactsByLastMessage(String filter) {
		List<XMPPContact> result = new ArrayList<XMPPContact>();
		for (XMPPContact contact : getContacts(filter)) {
			// A lastMessageTime of 0 means the chat holds no message, so it is left out.
			if (contact.lastMessageTime > 0) {
				result.add(contact);
			}
		}
		Collections.sort(result, new Comparator<XMPPContact>() {
			@Override
			public int compare(XMPPContact a, XMPPContact b) {
				// b before a sorts newest first: times 200 and 100 come out as 200, 100.
				return Long.compare(b.lastMessageTime, a.lastMessageTime);
			}
		});
		return result;
	}

	public List<XMPPContact> getContactswithSocial(String filter, boolean noGroups) {
		List<XMPPContact> result = new ArrayList<XMPPContact>();
		for (XMPPContact contact : getContacts(filter)) {
			// Unknown contacts are always left out; groups only when noGroups is true.
			if (!(noGroups && contact.isGroup) && !contact.unknownContact) {
				result.add(contact);
			}
		}
		return result;
	}

	private static boolean matches(XMPPContact contact, String filter) {
		if (filter == null || filter.isEmpty()) {
			return true;
		}
		// Filter "Ann" matches the name "joanne", since both sides are lower-cased before the
		// substring test.
		String f = filter.toLowerCase();
		return (contact.name != null && contact.name.toLowerCase().contains(f))
				|| (contact.jid != null && contact.jid.toLowerCase().contains(f));
	}

	public boolean isContactTyping(String jid) {
		// A null jid is never typing.
		return jid != null && typing.contains(jid);
	}

	/** The screens read it when the message list changes (a contact change rebuilds the open chat, clearing it). */
	public void setContactTyping(String jid, boolean isTyping) {
		if (isTyping) {
			typing.add(jid);
		} else {
			typing.remove(jid);
		}
	}

	public void removeContactFromDB(String jid) {
		// The row is deleted before listeners are told, so a listener that rereads the table no
		// longer finds it.
		XMPPContactsTable.getInstance().removeContact(jid);
		contactsChanged(jid);
	}
}
