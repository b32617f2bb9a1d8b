/*
 * Mirrors the device's native contacts into local sync tables and, when the phone-style XMPP
 * setting is on, into XMPP jid and contact tables. syncContacts either runs a first sync or an
 * incremental one. The first sync empties every table, builds all rows in memory, writes them in
 * batches and then starts XMPP. The incremental sync compares a per-contact hash from makeHash
 * with the stored hashes to tell added, modified and unchanged contacts apart, and treats ids left
 * over in the hash map as deleted. The SYNC_FLAG and FIRST_SYNC_FLAG preferences, the static
 * inFirstSync guard and syncAgain keep runs from overlapping, and every change is broadcast to the
 * registered listeners through onContactsChanged.
 */
package com.oblezo.android.pico.keypad;

import android.telephony.TelephonyManager;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidEntry;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.xmpp.XMPPPhoneUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BaseSyncContacts {

	private static final String TAG = "BaseSyncContacts";

	/**
	 * Delay in milliseconds (30 seconds) before the deferred onContactsChanged that syncContact
	 * arms when a contact changed.
	 */
	private static final int SYNC_TIME_REFRESH = 30000;
	private static final int FIRST_SYNC_AMOUNT_REFRESH = 20;

	/**
	 * At most one pending refresh timer; isUpdate is true while it is scheduled, so later changes
	 * do not stack more timers.
	 */
	private Timer updateContactTime;
	private boolean isUpdate;
	private boolean phoneDesign;

	/**
	 * Static, so the guard covers every instance; it is true only for the duration of a firstSync
	 * run that got past its early checks.
	 */
	public static boolean inFirstSync = false;
	public static VocaCallBack vocaCallBack;
	/**
	 * Set when a contact is added, renamed or deleted, and cleared only when the voca callback is
	 * actually fired.
	 */
	private boolean vocaChange;
	private long vocaLastTime;
	/**
	 * Minimum gap between voca callbacks: 5 * 60 * 1000 = 300000 ms, five minutes.
	 */
	private long vocaUpdateInterval = 5 * 60 * 1000;
	/**
	 * Set when syncContacts is called while SYNC_FLAG marks a sync in progress; the running sync
	 * checks it at the end and runs one more pass.
	 */
	private boolean syncAgain = false;

	public static void setVocaCallBack(VocaCallBack callback) {
		vocaCallBack = callback;
	}

	private void vocaChange() {
		vocaChange = true;
	}

	/**
	 * Cancels and drops the pending refresh and clears isUpdate so startSyncTimer can arm again.
	 */
	private void stopSyncTimer() {
		if (updateContactTime != null) {
			updateContactTime.cancel();
			updateContactTime.purge();
			updateContactTime = null;
			isUpdate = false;
		}
	}

	/**
	 * Arms one onContactsChanged after period ms unless one is already pending; ten changed
	 * contacts in one pass schedule a single timer because isUpdate stays true after the first.
	 */
	private void startSyncTimer(int period) {
		if (!isUpdate) {
			isUpdate = true;
			updateContactTime = new Timer();
			updateContactTime.schedule(new TimerTask() {
				@Override
				public void run() {
					onContactsChanged();
					// Clearing the flag after firing lets the next change arm a new timer.
					isUpdate = false;
				}
			}, period);
		}
	}

	public interface SyncContactsChangedListener {
		public void contactsChanged();
	}
	
	/**
	 * Receives per-contact results; in this class firstSync reports its contacts through onAdded
	 * as well, not through the onFirst methods.
	 */
	public interface SyncCallBack {
		public void onAdded(SyncContact entry);
		public void onModified(SyncContact entry);
		public void onDeleted(SyncContact entry);
		
		public void onFirstAdded(SyncContact entry);
		public void onFirstModified(SyncContact entry);
		public void onFirstDeleted(SyncContact entry);
		
		public void onSyncDone();
		public void onSyncStart();
	}
	
	public interface VocaCallBack {
		public void onChange();
	}
	
	/**
	 * Runs a sync without a callback.
	 */
	public void syncContacts() {
		syncContacts(null);
	}

	/**
	 * Rebuilds all sync and XMPP tables from the given native contacts. It returns early if a
	 * first sync is already running or the local jid is still null; FIRST_SYNC_FLAG then stays
	 * set, so the next syncContacts tries again.
	 */
	private void firstSync(List<NativeContactObject> contacts, SyncCallBack callBack)  {
		if (inFirstSync) {
			return;
		}
		
		String localJid = XMPPAdapter.getInstance().getLocalJid();
		Log.d(TAG, "local jid: " + localJid);
		if (localJid == null) {
			Log.d(TAG, "firstSync failed: localJid null!!!");
			return;
		}
		
		// Set only after the jid check, so a failed attempt does not block later ones.
		inFirstSync = true;
		BadgeManager.resetAllBadges();
		
		final long time = System.currentTimeMillis();
		
		Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, true);
		
		Log.d(TAG, "firstSync");

		// Every sync and XMPP table is emptied first, so the rows written after the loop are the
		// only ones left.
		SyncContactsTable.getInstance().clearAll();
		SyncPhonesTable.getInstance().clearAll();
		SyncEmailsTable.getInstance().clearAll();
		SyncAddressesTable.getInstance().clearAll();

		XMPPContactsTable.getInstance().clearAllInit();
		XMPPNativeJidsTable.getInstance().clearAll();
		
		// An optional jid from the CMS attributes is stored as an XMPP contact before the native
		// contacts; it is skipped when the attribute is null.
		String notifeye = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.NOTIFEYE_MUNOCOPALITY);
		if (notifeye != null) {
			Log.d(TAG, "notifeyeMunicipality: " + notifeye);
			XMPPContact con = new XMPPContact(notifeye, XMPPAdapter.getInstance().getNameFromJid(notifeye));
		
			XMPPContactsTable.getInstance().setContact(con);
		}
		
		// Lets listeners refresh against the emptied tables before the slower rebuild.
		onContactsChanged();
		
		Log.d(TAG, "firstSync finish simple");
		
		List<SyncContact> doples = new ArrayList<SyncContact>();
		List<SyncPhonesTable.SyncPhone> phones = new ArrayList<SyncPhonesTable.SyncPhone>();
		List<SyncEmailsTable.SyncEmail> emails = new ArrayList<SyncEmailsTable.SyncEmail>();
		List<SyncAddressesTable.SyncAddress> addresses = new ArrayList<SyncAddressesTable.SyncAddress>();

		List<XMPPNativeJidEntry> jids = new ArrayList<XMPPNativeJidEntry>();
		List<XMPPContact> contactsXMPP = new ArrayList<XMPPContact>();
		// Holds the E.164 jids already used, so a number shared by two native contacts yields one
		// XMPP entry, owned by the first contact in list order.
		List<String> phoneSet = new ArrayList<String>();
		
		// On first sync everything is collected first and written to the DB only after the loop
		for (NativeContactObject contact : contacts) {
			// Each contact gets its own try, so a failing contact is logged and the loop goes on
			// with the rest.
			try {
				SyncContact doppelganger = SyncContactsTable.getInstance().getSyncByNative(contact); 
				doples.add(doppelganger);
				for (SyncPhonesTable.SyncPhone p : doppelganger.getPhones()) {
					phones.add(p);
				}
				for (SyncEmailsTable.SyncEmail e : doppelganger.getEmails()) {
					emails.add(e);
				}
				for (SyncAddressesTable.SyncAddress a : doppelganger.getAddresses()) {
					addresses.add(a);
				}
				// This hash is stored with the row and is what later incremental syncs compare
				// against.
				doppelganger.hash = makeHash(contact);
				doppelganger.setSyncStatus(SyncStatus.added);
				
				if (callBack != null)
					callBack.onAdded(doppelganger);
				
				addContactXmppPhoneFirstSync(phoneSet, jids, contactsXMPP, contact);
			} catch (Throwable t) {
				Log.e(TAG, "CONTACT ERROR 2", t);
			}
		}
		
		Log.d(TAG, "first sync insert DB");
		// The rows are written in one batch per table after the loop.
		SyncContactsTable.getInstance().setContacts(doples);
		SyncContactsTable.getInstance().removeSimpleEntries();
		
		Log.d(TAG, "first sync insert DB setContacts");
		SyncPhonesTable.getInstance().setPhones(phones);
		Log.d(TAG, "first sync insert DB setPhones");
		SyncEmailsTable.getInstance().setEmails(emails);
		Log.d(TAG, "first sync insert DB setEmails");
		
		SyncAddressesTable.getInstance().setAddresses(addresses);
		Log.d(TAG, "first sync insert DB setAddresses");
		XMPPContactsTable.getInstance().setContacts(contactsXMPP);
		Log.d(TAG, "first sync insert DB setXMPPContacts");
		XMPPNativeJidsTable.getInstance().setJids(jids);
		Log.d(TAG, "first sync insert DB setJids");
		
		// Failures in the social refresh are logged and do not stop the flags from being cleared
		// below.
		try {
			SocialManager.getInstance().refreshSocialContacts();
			SocialManager.getInstance().fixNumbersE164();
			SocialManager.getInstance().refreshNativeContacts();
		} catch (Throwable t) {
			Log.e(TAG, "CONTACT ERROR 3", t);
		}

		Log.d(TAG, "first sync refresh social contacts");
		onContactsChanged();
		if (callBack != null)
			callBack.onSyncDone();
		
		Log.d(TAG, "on first sync done: " + (System.currentTimeMillis() - time) / 1000 + " seconds");
		
		String domainId = getDomainId();
		Log.d(TAG, "Saving domainId: " + domainId);
		Prefs2.setString(Prefs2.PF.LAST_DOMAIN_ID, domainId);
		// Clearing FIRST_SYNC_FLAG makes later syncContacts calls take the incremental path.
		Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, false);
		Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);
		
		inFirstSync = false;

		// XMPP starts only after a first sync that got past the early returns.
		XMPPAdapter.startXMPP();
	}
	
	/**
	 * Picks the first or incremental path from FIRST_SYNC_FLAG and reads native contacts with
	 * !phoneDesign as the argument. After either path, the phones table sync and, in phone style,
	 * the status reset run; a concurrent call returns before them.
	 */
	public void syncContacts(SyncCallBack callBack) {
		Log.d(TAG, "syncContacts");
		
		phoneDesign = PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
		
		if (Prefs2.getBoolean(Prefs2.PF.FIRST_SYNC_FLAG)) {
			firstSync(NativeContactUtils.getContactList(!phoneDesign), callBack);
		} else {
			// A call during a running sync does not run in parallel: it marks syncAgain and
			// returns at once.
			if (Prefs2.getBoolean(Prefs2.PF.SYNC_FLAG)) {
				Log.d(TAG, "already in sync");
				syncAgain = true;
				return;
			}
			
			Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, true);
			Log.d(TAG, "start sync!!");

			int counterChangedContacts = 0;
			List<NativeContactObject> contacts = NativeContactUtils.getContactList(!phoneDesign);
			// Maps native contact id to stored hash; syncContact removes each id it sees, so what
			// remains after the loop are ids no longer present natively.
			HashMap<Long, Long> hashMap = SyncContactsTable.getInstance().getHashList();
			long time = System.currentTimeMillis();
			Log.d(TAG, "number of contacts: " + contacts.size());
			List<String> jids = new ArrayList<String>();
			for (NativeContactObject entry : contacts) {
				try {
					if (syncContact(entry, callBack, hashMap, jids)) {
						counterChangedContacts++;
					}
				} catch (Throwable t) {
					Log.e(TAG, "CONTACT ERROR 4", t);
				}
			}
			// Drops the delayed refresh armed by syncContact, because onContactsChanged is called
			// directly below.
			stopSyncTimer();
			
			// Entries still left in the map were not found in the native contacts
			counterChangedContacts += hashMap.keySet().size();

			// Deletion runs after the loop so that jids already holds every jid added in this
			// pass.
			checkForDeletedEntires(hashMap, callBack, jids);
			
			Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);
			
			Log.d(TAG, "on sync done: " + (System.currentTimeMillis() - time) / 1000 + " seconds");
			
			Log.d(TAG, "end sync contacts. number of changed contact: " + counterChangedContacts);

			onContactsChanged();
			
			if (callBack != null)
				callBack.onSyncDone();
			
			// Fires only when a change is pending and more than vocaUpdateInterval has passed
			// since the last fire; otherwise vocaChange stays true for a later sync. vocaLastTime
			// starts at 0, so the first pending change fires at once.
			if (vocaCallBack != null && vocaChange)  {
				long nowTime = System.currentTimeMillis();
				if (nowTime-vocaLastTime > vocaUpdateInterval) {
					vocaChange = false;
					vocaLastTime = nowTime;
					vocaCallBack.onChange();
				}
				
			}
			CallBackHandler.callLogChange();
			
			// Clearing the flag before the recursive call means it repeats only if yet another
			// request arrives meanwhile.
			if (syncAgain) {
				Log.d(TAG, "contacts changed. sync again");
				
				syncAgain = false;
				syncContacts(callBack);
			}
		}
		SyncPhonesTable.getInstance().sync();
		
		// In phone style, the sync status of all four tables is reset after each run.
		if (phoneDesign) {
			resetContacts();
		}
	}
	

	/**
	 * Classifies and stores one contact, updates the XMPP tables for it and returns true for added
	 * or modified, arming the delayed refresh in that case.
	 */
	private boolean syncContact(NativeContactObject entry, SyncCallBack callBack, HashMap<Long, Long> nativeSyncHashMap, List<String> jids) {
		SyncStatus status = getContactChangeType(nativeSyncHashMap, entry);
		
		// The id must leave the map whatever the status; an id left in it would be treated as
		// deleted by checkForDeletedEntires.
		nativeSyncHashMap.remove(entry.getContactId());
			
		// The XMPP jid and contact updates run with or without a callback.
		switch (status) {
		case added:
			if (callBack != null)
				callBack.onAdded(SyncContactsTable.getInstance().getSyncByNative(entry));
			addContactXmppPhone(entry, jids);
			break;
		case modified:
			if (callBack != null)
				callBack.onModified(SyncContactsTable.getInstance().getSyncByNative(entry));
			modifyContactXmppPhone(entry);
			break;
		default:
			break;
		}

		if (status != SyncStatus.none) {
			startSyncTimer(SYNC_TIME_REFRESH);
			return true;
		}
				
		return false;
	}

	// Compares the stored hash with the current one and stores the entry when added or modified
	private SyncStatus getContactChangeType(HashMap<Long, Long> hashMap, NativeContactObject entry) {
		// -1 marks an id absent from the map, that is a contact not stored before.
		long oldHash = -1;
		Long oldHashlong = hashMap.get(entry.getContactId());
		if (oldHashlong != null)
			oldHash = oldHashlong.longValue();
		long newHash = makeHash(entry);

		if (oldHash == -1) {
			vocaChange();
			Log.d(TAG, "added " + entry.getContactId());
			SyncContactsTable.getInstance().setEntry(entry, newHash, SyncStatus.added);
			return SyncStatus.added;
		} else if (oldHash != newHash) {
			// The stored name is read before setEntry overwrites it; voca is flagged only when the
			// display name changed, so an edit to phones alone does not trigger it.
			String dbName = SyncContactsTable.getInstance().getName(entry.getContactId());
			SyncContactsTable.getInstance().setEntry(entry, newHash, SyncStatus.modified);

			if (!entry.getDisplayName().equals(dbName)) {
				vocaChange();	
			}
			Log.d(TAG, "name " + entry.getDisplayName());
			Log.d(TAG, "modified " + entry.getContactId());
			Log.d(TAG, "new hash " + newHash);
			Log.d(TAG, "old hash " + oldHash);
						
			return SyncStatus.modified;
		} 
		
		return SyncStatus.none;		
	}

	// For all deleted contacts, delete everything related from our database
	private void checkForDeletedEntires(HashMap<Long, Long> hashMap, SyncCallBack callBack, List<String> jids) {
		// Any leftover id means at least one deletion, which counts as a voca change.
		Set<Long> ids = hashMap.keySet();
		if (!ids.isEmpty()) {
			vocaChange();
		}
		
		for (Long id : ids) {
			// A deleted contact is rebuilt only from its id and the phones still stored for it.
			NativeContactObject entry = getContactToDelete(id);
			
			if (callBack != null)
				callBack.onDeleted(SyncContactsTable.getInstance().getSyncByNative(entry));
			
			// Jids are read before deleteContact, which in phone style removes all jid rows of
			// this contact.
			List<String> jidy = XMPPNativeJidsTable.getInstance().getJidsBycontact(entry.getContactId());
		
			deleteContact(id);
			// jids holds the jids added earlier in this pass, so a number that moved to another
			// contact keeps its XMPP entry.
			deleteContactXmppPhone(entry.getContactId(),jidy, jids);
			Log.d(TAG, "deleted " + id);
		}
	}

	/**
	 * Builds a contact holding only the id and the phones stored in SyncPhonesTable for it.
	 */
	public static NativeContactObject getContactToDelete(long id) {
		NativeContactObject entry = new NativeContactObject();
		entry.setContactId(id);

		entry.setPhones(SyncPhonesTable.getInstance().getPhonesList(id));
		return entry;
	}

	/**
	 * Removes the row for one contact id from each of the four sync tables.
	 */
	protected void removeEntry(long id) {
		SyncContactsTable.getInstance().remove(id);
		SyncPhonesTable.getInstance().remove(id);
		SyncEmailsTable.getInstance().remove(id);
		SyncAddressesTable.getInstance().remove(id);
	}

	/**
	 * Resets the sync status of one contact's rows in all four sync tables.
	 */
	protected void resetContacts(long id) {
		SyncContactsTable.getInstance().resetSyncStatus(id);
		SyncPhonesTable.getInstance().resetSyncStatus(id);
		SyncEmailsTable.getInstance().resetSyncStatus(id);
		SyncAddressesTable.getInstance().resetSyncStatus(id);
	}

	protected void resetContacts() {
		Log.d(TAG, "resetContacts ");
		SyncContactsTable.getInstance().resetSyncStatus();
		SyncPhonesTable.getInstance().resetSyncStatus();
		SyncEmailsTable.getInstance().resetSyncStatus();
		SyncAddressesTable.getInstance().resetSyncStatus();
	}

	/**
	 * Plain sum of getValue over the name fields, every phone, email and address with its type
	 * string, and the other attributes through String.valueOf. Being a sum, it ignores order:
	 * swapping two phone numbers gives the same hash, so that edit is seen as no change.
	 */
	public static long makeHash(NativeContactObject entry) {
		long v = 0;
		v += getValue(entry.getDisplayName());
		v += getValue(entry.getNameGiven());
		v += getValue(entry.getNameMiddle());
		v += getValue(entry.getNameFamily());

		for (NativePhoneNumber phone : entry.getPhones()) {
			v += getValue(phone.getNumber());
			v += getValue(phone.getPhoneTypeStr());
		}
		for (NativeEmail email : entry.getEmails()) {
			v += getValue(email.getEmail());
			v += getValue(email.getEmailTypeStr());
		}
		for (NativeAddress address : entry.getAddresses()) {
			v += getValue(address.getFullAddress());
			v += getValue(address.getAddressTypeStr());
		}
		
		v += getValue(String.valueOf(entry.getFavorite()));
		v += getValue(String.valueOf(entry.getPhotoId()));
		v += getValue(String.valueOf(entry.getAccountName()));
		v += getValue(String.valueOf(entry.getAccountType()));
		
		v += getValue(String.valueOf(entry.getCompany()));
		v += getValue(String.valueOf(entry.getCompanytitle()));
		v += getValue(String.valueOf(entry.getWeb()));
		
		return v;
	}

	// Sum of each character weighted by its 1-based position
	public static long getValue(String str) {
		// Null or empty gives 0. The ++i both advances the loop and supplies the 1-based weight:
		// "ab" gives 97*1 + 98*2 = 293.
		long v = 0;
		if (str != null) {
			int size = str.length();
			for (int i = 0; i < size;) {
				v += str.charAt(i) * (++i);
			}
		}
		return v;
	}

	/**
	 * Does nothing unless xmpp_enable is set; otherwise a background thread links every roster
	 * contact to its sync row through nativeEntryId and broadcasts once at the end.
	 */
	public void syncXMPPContacts() {
		if (!PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				for (XMPPContact xmppc : XMPPAdapter.getInstance().getContactRoster().getContacts("")) {
					setXMPPContactInNativeByXMPP(xmppc);
				}
				
				onContactsChanged();
			}
		}).start();
	}

	public void setXMPPContactInNative(String JID, long id) {
		if (!PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
			return;
		}

		SyncContactsTable.getInstance().setJid(id, JID);
	}

	public void setXMPPContactInNativeByXMPP(XMPPContact xmppc) {
		if (!PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
			return;
		}

		long id = xmppc.cmmsData.nativeEntryId;
		SyncContact syncContact = SyncContactsTable.getInstance().getContactById(id);
		setXMPPContactInNative(syncContact, xmppc);
	}

	/**
	 * Writes the jid only when it differs from the stored one; a null sync or XMPP contact is
	 * ignored.
	 */
	private void setXMPPContactInNative(SyncContact sc, XMPPContact xmppc) {
		if (sc == null || xmppc == null)
			return;

		if (sc.xmppJid == null || !sc.xmppJid.equals(xmppc.getJID())) {
			SyncContactsTable.getInstance().setJid(sc.id, xmppc.getJID());
		}
	}

	/**
	 * Unlinks by writing an empty jid on the sync row found through the XMPP contact's
	 * nativeEntryId.
	 */
	public void resetXMPPContact(String JID) {
		XMPPContact xmppc = XMPPContactsTable.getInstance().getContact(JID);
		SyncContactsTable.getInstance().setJid(xmppc.cmmsData.nativeEntryId, "");
		onContactsChanged();
	}

	/**
	 * Guarded by its own monitor in register, unregister and onContactsChanged.
	 */
	private static ArrayList<SyncContactsChangedListener> contactsChangedListeners = new ArrayList<SyncContactsChangedListener>();

	public static void registerContactsChangedListener(SyncContactsChangedListener listener) {
		synchronized (contactsChangedListeners) {
			contactsChangedListeners.add(listener);
		}
	}

	public static void unregisterContactsChangedListener(SyncContactsChangedListener listener) {
		synchronized (contactsChangedListeners) {
			contactsChangedListeners.remove(listener);
		}
	}

	/**
	 * Copies the list under the lock and calls listeners outside it, so a listener may register or
	 * unregister during its callback without changing the list being iterated.
	 */
	public static void onContactsChanged() {
		ArrayList<SyncContactsChangedListener> listeners;
		synchronized (contactsChangedListeners) {
			listeners = new ArrayList<SyncContactsChangedListener>(contactsChangedListeners);
		}
		for (SyncContactsChangedListener listener : listeners) {
			listener.contactsChanged();
		}
	}

	public void setFavorite(long id, boolean favorite) {
		SyncContactsTable.getInstance().setFavorite(id, favorite);
		onContactsChanged(); // Call refresh for sync contacts
	}

	/**
	 * In phone style the rows are removed and the contact's XMPP entries are handed over or
	 * dropped; otherwise the rows are only marked deleted. The name is read first because calls
	 * and SMS entries are cleared by name afterwards.
	 */
	public static void deleteContact(long id) {
		boolean phoneDesign = PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
		String displayName = SyncContactsTable.getInstance().getName(id);
		
		if (phoneDesign) {
			SyncContactsTable.getInstance().remove(id);
		
			SyncPhonesTable.getInstance().remove(id);
			SyncEmailsTable.getInstance().remove(id);
			SyncAddressesTable.getInstance().remove(id);
		
			// Runs after this contact's phones are removed, so getContactByPhoneNumber can only
			// find another contact that still has the number; that contact's name goes to the jid,
			// otherwise the XMPP contact is removed.
			List<String> contacts = XMPPNativeJidsTable.getInstance().getJidsBycontact(id);
			for (String jid : contacts) {
				String num = XMPPAdapter.getInstance().getNameFromJid(jid);
				SyncContact sco = SyncContactsTable.getInstance().getContactByPhoneNumber(num);
				if (sco != null) {
					XMPPContactsTable.getInstance().setName(jid, sco.displayName);
				} else {
					XMPPContactsTable.getInstance().removeContact(jid);
				}
			}
			XMPPNativeJidsTable.getInstance().removeAllJidsByContact(id);
		} else {
			SyncContactsTable.getInstance().markAsDeleted(id);
			SyncPhonesTable.getInstance().markAsDeleted(id);
			SyncEmailsTable.getInstance().markAsDeleted(id);
			SyncAddressesTable.getInstance().markAsDeleted(id);
		}
		
		CallsTable.getInstance().removeContactName(displayName);
		SmsTable.getInstance().removeContactName(displayName);
		
		SocialManager.getInstance().updateRemoveNativeContact(id);
		
		onContactsChanged();
	}

	/**
	 * First-sync version: nothing is written here, rows are collected into the caller's lists and
	 * numbers already seen in E.164 form are skipped.
	 */
	private void addContactXmppPhoneFirstSync(List<String> phoneSet, List<XMPPNativeJidEntry> jids, List<XMPPContact> contactsXMPP, NativeContactObject contact) {
		if (phoneDesign) {
			for (NativePhoneNumber number : contact.getPhones()) {
				String jid = getJidForPhoneNumber(number.getNumber());
				String e164 = BaseSyncContacts.jidToE164(jid);
				if (!phoneSet.contains(e164)) {
					phoneSet.add(e164);
				} else {
					continue;
				}
				
				jids.add(new XMPPNativeJidEntry(contact.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid()));
				XMPPContact con = new XMPPContact(jid, contact.getDisplayName());
				con.cmmsData.nativeEntryId = contact.getContactId();
				con.cmmsData.nativePhotoId = contact.getPhotoId();
				con.jidE164 = e164;
				
				contactsXMPP.add(con);
			}
		}
	}
	
	/**
	 * Incremental version: writes the jid link and XMPP contact at once, without de-duplication,
	 * and records each jid in jids so deletions later in the same pass keep it.
	 */
	private void addContactXmppPhone(NativeContactObject contact, List<String> jids) {
		if (phoneDesign) {
			for (NativePhoneNumber number : contact.getPhones()) {
				String jid = getJidForPhoneNumber(number.getNumber());
				XMPPNativeJidsTable.getInstance().setJid(new XMPPNativeJidEntry(contact.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid()));
				jids.add(jid);
				
				XMPPContact con = new XMPPContact(jid, contact.getDisplayName());
				con.cmmsData.nativeEntryId = contact.getContactId();
				con.cmmsData.nativePhotoId = contact.getPhotoId();
				XMPPContactsTable.getInstance().setContact(con);		
				// Check if any room contains the number added
				XMPPPhoneUtils.updateRooms(jid);
			}
		}
	}

	/**
	 * First removes the jid link of every stored number whose local part matches none of the
	 * contact's numbers parsed to E.164, and removes each stored XMPP contact; then each current
	 * number gets a link if its jid has none yet and a fresh XMPP contact with the current name
	 * and photo.
	 */
	private void modifyContactXmppPhone(NativeContactObject contact) {
		if (phoneDesign) {
			// Remove jids whose numbers were removed from the contact
			List<String> JIDS = XMPPNativeJidsTable.getInstance().getJidsBycontact(contact.getContactId());
			for (String jid : JIDS) {
				boolean deleted = true;
				String number = XMPPAdapter.getInstance().getNameFromJid(jid);
				for (NativePhoneNumber nativeNumber : contact.getPhones()) {
					String nativeNum = AddressBookUtils.ParseNumberToE164(nativeNumber.getNumber());
					if (nativeNum.equals(number)) {
						deleted = false;
						break;
					}
				}
				if (deleted) {
					XMPPNativeJidsTable.getInstance().removeJidByContact(jid, contact.getContactId());
				}
				// Removed in every case; the second loop recreates the contact for numbers that
				// remain.
				XMPPContactsTable.getInstance().removeContact(jid);
			}

			// Add numbers to db and update active rooms
			for (NativePhoneNumber number : contact.getPhones()) {
				String jid = getJidForPhoneNumber(number.getNumber());
				// Checked across all contacts: a jid already linked to any contact gets no new
				// link here.
				if (!XMPPNativeJidsTable.getInstance().isJidExist(jid)) {
					XMPPNativeJidsTable.getInstance().setJid(new XMPPNativeJidEntry(contact.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid()));
				}

				XMPPContact con = new XMPPContact(jid, contact.getDisplayName());
				con.cmmsData.nativeEntryId = contact.getContactId();
				con.cmmsData.nativePhotoId = contact.getPhotoId();
				XMPPContactsTable.getInstance().setContact(con);

				XMPPAdapter.getInstance().getMessageList().messageListChanged(jid); // refresh for chat activity
				// Check if any room contains the number edited
				XMPPPhoneUtils.updateRooms(jid);
			}
		}
	}

	/**
	 * For each jid of a deleted contact the rooms are updated; unless the jid was added in this
	 * pass, the XMPP contact takes the name of another sync contact with that number or is
	 * removed, and the link is dropped.
	 */
	public void deleteContactXmppPhone(long id, List<String> jidsDeleted, List<String> jids) {
		if (phoneDesign) {
			Log.d("aaa", "deleteContactXmppPhone");

			for (String jid : jidsDeleted) {
				// Check if any room contains the number deleted
				XMPPPhoneUtils.updateRooms(jid);

				if (!jids.contains(jid)) {
					String num = XMPPAdapter.getInstance().getNameFromJid(jid);
					SyncContact sco = SyncContactsTable.getInstance().getContactByPhoneNumber(num);
					if (sco != null) {
						XMPPContactsTable.getInstance().setName(jid, sco.displayName);
					} else {
						XMPPContactsTable.getInstance().removeContact(jid);
					}
					XMPPNativeJidsTable.getInstance().removeJidByContact(jid, id);
				}
			}
		}
	}

	/**
	 * Appends "@" and the XMPP domain unless the value already contains "@"; "123" becomes "123@"
	 * plus the domain, and null becomes "no_number" plus the domain.
	 */
	public static String getJidForPhoneNumber(String number) {
		if (number == null) {
			number = "no_number";
		}
		if (number.contains("@"))
			return number;
		return number + "@" + XMPPAdapter.getInstance().getDomain();
	}
	
	/**
	 * In phone style the local part is parsed to E.164 and the domain reattached; otherwise the
	 * jid is returned unchanged.
	 */
	public static String jidToE164(String jid) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			String num = XMPPAdapter.getInstance().getNameFromJid(jid);
			num = AddressBookUtils.ParseNumberToE164(num);
			return num + "@" + XMPPAdapter.getInstance().getDomain();
		}
		return jid;
	}
	
	/**
	 * Returns the stored jid whose E.164 form matches, falling back to the given jid.
	 */
	public static String getFixedJid(String jid) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			String e164 = BaseSyncContacts.jidToE164(jid);
			String dbJid = XMPPContactsTable.getInstance().getJidByE164(e164);
			if (dbJid != null) {
				return dbJid;
			}
		}
		return jid;
	}

	/**
	 * Uses the stored name for the E.164 jid unless it is missing or just the number itself;
	 * otherwise keeps the contact's own name.
	 */
	public static String getFixedXmppName(XMPPContact contact) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			String e164 = BaseSyncContacts.jidToE164(contact.jid);
			String dbName = XMPPContactsTable.getInstance().getNameByE164(e164);
			String jid = XMPPAdapter.getInstance().getNameFromJid(contact.jid);
			if (dbName != null && !dbName.equals(jid)) {
				return dbName;
			}
		}
		return contact.name;
	}

	/**
	 * Falls back in order: the STO domain ID if it has 2 characters, then the default_domain_id
	 * resource if it has 2, then the SIM country ISO, then "IL" if that is null or empty. A
	 * 3-character STO ID moves on to the resource.
	 */
	private String getDomainId() {
		String domainId = ResourceManager.getInstance().getCurrentSto().getDomainID();
		// Note: A valid DomainID should be exactly 2 characters (Country code)
		if (domainId.length() != 2) {
			domainId = AndroidAdapter.getContext().getString(R.string.default_domain_id);
			if (domainId.length() != 2) {
				TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService("phone");
				domainId = tm.getSimCountryIso();
			}
		}
		if (domainId == null || domainId.length() == 0)
			domainId = "IL";

		return domainId;
	}
	
	/**
	 * One-time migration for phone style, guarded by PEERLESS_SYNC_NEW_MUC, which is set before
	 * the work begins. Each group id is recomputed from its participants, and where it differs it
	 * is renamed in four tables.
	 */
	public static void syncNewPeerlessMucDB() {
		if (!PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			return;
		}
		
		if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_SYNC_NEW_MUC)) {
			return;
		}
		
		Prefs2.setBoolean(Prefs2.PF.PEERLESS_SYNC_NEW_MUC, true);
		
		Log.d("aaa", "syncNewPeerlessMucDB");
		
		XMPPAdapter.getInstance().setLocalJid();
		
		List<String> mucs = XMPPMucsTable.getInstance().getMucs();
		Log.d("aaa", "mucs: " + mucs.size());
		for (String muc : mucs) {
			List<String> participents = XMPPMucsTable.getInstance().getContactsByMuc(muc);
			// The "dummy" participant entry is left out of the recomputed group id.
			participents.remove("dummy");
			
			String newMuc = XMPPPhoneUtils.makeGroup(participents).groupId;
			Log.d("aaa", "old muc: " + muc);
			if (!muc.equals(newMuc)) {
				Log.d("aaa", "new muc: " + newMuc);
				XMPPMucsTable.getInstance().updateNewMuc(muc, newMuc);
				XMPPAttachedMessageTable.getInstance().updateNewMuc(muc, newMuc);
				XMPPContactsTable.getInstance().updateNewMuc(muc, newMuc);
				XMPPMessagesTable.getInstance().updateNewMuc(muc, newMuc);
			}
		}
	}
	
	/**
	 * Result of the hash comparison; added and modified are also stored with the row through
	 * setEntry.
	 */
	public enum SyncStatus {
		added, modified, deleted, none
	};
}
