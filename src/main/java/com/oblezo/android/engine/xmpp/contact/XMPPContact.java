/*
 * Holds one contact or group as one row of the contacts table. getValues turns every field into a
 * column value for storage, setValues fills the fields back from a row's columns by name, and
 * createNewObject gives the table a fresh instance for each row it reads. setMute is the only
 * method that writes to the table by itself.
 */
package com.oblezo.android.engine.xmpp.contact;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;

import java.util.List;

/**
 * A chat partner: a roster entry (bare JID) or a group (its group id); stored in XMPPContactsTable.
 */
public class XMPPContact extends DBObject {

	public String jid;
	public String name;
	public String jidE164;
	public boolean isGroup;
	/** Known only from a message, not from the roster. */
	public boolean unknownContact;
	/** Notifications muted until this time (epoch ms); 0 = not muted. */
	public long muteUntil;
	public long lastSeen;
	public int unread;
	public long lastMessageTime;
	public byte[] image;
	/**
	 * Created with the object, so getValues can read it without a null check.
	 */
	public CmmsData cmmsData = new CmmsData();

	/** What the contact is to the phone side: its native address-book entry and SIP user. */
	public static class CmmsData {
		public long nativeEntryId;
		public long nativePhotoId;
		public String sipUserName;
	}

	public XMPPContact() {
	}

	public XMPPContact(String jid, String name) {
		this.jid = jid;
		this.name = name;
	}

	public String getJID() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public byte[] getImageByte() {
		return image;
	}

	/**
	 * Mutes the contact's notifications for the given minutes; 0 unmutes.
	 */
	public void setMute(int duration) {
		// Duration is in minutes: 60 gives now plus 3,600,000 ms.
		muteUntil = duration == 0 ? 0 : System.currentTimeMillis() + duration * 60000L;
		// Only the mute column is written, keyed by jid, so jid must be set first.
		XMPPContactsTable.getInstance().setMuteUntil(jid, muteUntil);
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(XMPPContactsTable.JID, jid);
		values.put(XMPPContactsTable.NAME, name);
		values.put(XMPPContactsTable.JID_E164, jidE164);
		values.put(XMPPContactsTable.SIP_USER_NAME, cmmsData.sipUserName);
		values.put(XMPPContactsTable.NATIVE_ENTRY_ID, cmmsData.nativeEntryId);
		values.put(XMPPContactsTable.NATIVE_PHOTO_ID, cmmsData.nativePhotoId);
		// Booleans are stored as 1 or 0 and read back through intToBoolean.
		values.put(XMPPContactsTable.IS_GROUP, isGroup ? 1 : 0);
		values.put(XMPPContactsTable.UNKNOWN, unknownContact ? 1 : 0);
		values.put(XMPPContactsTable.MUTE_UNTIL, muteUntil);
		values.put(XMPPContactsTable.LAST_SEEN, lastSeen);
		values.put(XMPPContactsTable.UNREAD, unread);
		values.put(XMPPContactsTable.LAST_MESSAGE_TIME, lastMessageTime);
		values.put(XMPPContactsTable.IMAGE, image);
		return values;
	}

	@Override
	public void setValues(List<DBColumn> rowColumns) {
		for (DBColumn col : rowColumns) {
			Object v = col.columnValue;
			switch (col.columnName) {
				// _id is read through Number because its value may come back as any numeric box.
				case "_id": _id = ((Number) v).longValue(); break;
				case XMPPContactsTable.JID: jid = (String) v; break;
				case XMPPContactsTable.NAME: name = (String) v; break;
				case XMPPContactsTable.JID_E164: jidE164 = (String) v; break;
				case XMPPContactsTable.SIP_USER_NAME: cmmsData.sipUserName = (String) v; break;
				// These casts expect the exact box the provider puts in columnValue: Long for long
				// columns and Integer for flags and unread; a null there fails on unboxing.
				case XMPPContactsTable.NATIVE_ENTRY_ID: cmmsData.nativeEntryId = (Long) v; break;
				case XMPPContactsTable.NATIVE_PHOTO_ID: cmmsData.nativePhotoId = (Long) v; break;
				case XMPPContactsTable.IS_GROUP: isGroup = intToBoolean((Integer) v); break;
				case XMPPContactsTable.UNKNOWN: unknownContact = intToBoolean((Integer) v); break;
				case XMPPContactsTable.MUTE_UNTIL: muteUntil = (Long) v; break;
				case XMPPContactsTable.LAST_SEEN: lastSeen = (Long) v; break;
				case XMPPContactsTable.UNREAD: unread = (Integer) v; break;
				case XMPPContactsTable.LAST_MESSAGE_TIME: lastMessageTime = (Long) v; break;
				case XMPPContactsTable.IMAGE: image = (byte[]) v; break;
				// Columns without a field are ignored.
				default: break;
			}
		}
	}

	@Override
	public DBObject createNewObject() {
		return new XMPPContact();
	}
}
