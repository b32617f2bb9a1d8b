package com.oblezo.android.pico.xmpp;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Groups in the phone style: a group is known by its participants, so the same participants (in any
 * order, with the own JID) always give the same group id; its name lists the participants' names.
 */
public class XMPPPhoneUtils {

	public static XMPPMucGroup makeGroup(List<String> jids) {
		XMPPAdapter adapter = XMPPAdapter.getInstance();
		List<String> members = new ArrayList<String>();
		for (String jid : jids) {
			String bare = XMPPAdapter.getBareJid(jid.contains("@") ? jid : adapter.getJidFromName(jid));
			if (!members.contains(bare)) {
				members.add(bare);
			}
		}
		XMPPMucGroup group = new XMPPMucGroup();
		group.name = groupName(members);
		List<String> all = new ArrayList<String>(members);
		if (adapter.getLocalJid() != null && !all.contains(adapter.getLocalJid())) {
			all.add(adapter.getLocalJid());
		}
		Collections.sort(all);
		group.groupId = hash(String.join(",", all));
		return group;
	}

	private static String groupName(List<String> members) {
		StringBuilder name = new StringBuilder();
		for (String jid : members) {
			if (name.length() > 0) {
				name.append(", ");
			}
			name.append(XMPPAdapter.getInstance().getMucName(jid));
		}
		return name.toString();
	}

	private static String hash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A participant's name changed: the names of the groups it is in follow. */
	public static void updateRooms(String jid) {
		for (String muc : XMPPMucsTable.getInstance().getMucs()) {
			List<String> members = XMPPMucsTable.getInstance().getContactsByMuc(muc);
			if (members.contains(jid)) {
				members.remove(XMPPMucsTable.DUMMY);
				XMPPContact group = XMPPContactsTable.getInstance().getContact(muc);
				if (group != null) {
					XMPPContactsTable.getInstance().setName(muc, groupName(members));
					XMPPAdapter.getInstance().getContactRoster().contactsChanged(muc);
				}
			}
		}
	}
}
