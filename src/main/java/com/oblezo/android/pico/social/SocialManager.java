package com.oblezo.android.pico.social;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.SocialIdentity;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.mvutil.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fills the social contacts (SocialContactsTable) from the CMMS and keeps them in step with the
 * phone's contacts: their numbers in E.164, and their photo type "NATIVE" while a phone contact has
 * the same number (its photo and details are then shown instead). Tells the lists when the social
 * contacts changed.
 */
public class SocialManager {

    private static final String TAG = "SocialManager";

    public static final String PHOTO_TYPE_NATIVE = "NATIVE";
    public static final String PHOTO_TYPE_SOCIAL = "SOCIAL";
    /** The social network whose contacts the CMMS is asked for. */
    public static final String SOCIAL_NETWORK = "facebook";

    private static SocialManager instance;

    public interface SocialChangedListener {
        void socialChanged();
    }

    private final List<SocialChangedListener> listeners = new CopyOnWriteArrayList<SocialChangedListener>();

    public static synchronized SocialManager getInstance() {
        if (instance == null) {
            instance = new SocialManager();
        }
        return instance;
    }

    public void registerSocialChangedListener(SocialChangedListener listener) {
        listeners.add(listener);
    }

    public void unregisterSocialChangedListener(SocialChangedListener listener) {
        listeners.remove(listener);
    }

    /** Whether the chat contact is one of the social contacts. */
    public boolean isSocialXmppContact(XMPPContact contact) {
        return contact != null && SocialContactsTable.getInstance().getContactByJid(contact.getJID()) != null;
    }

    /** PHOTO_TYPE_NATIVE (the same object, callers compare with ==) or PHOTO_TYPE_SOCIAL; null for no social contact. */
    public String getPhotoIdType(XMPPContact contact) {
        SocialContactDB social = contact == null ? null : SocialContactsTable.getInstance().getContactByJid(contact.getJID());
        if (social == null) {
            return null;
        }
        return PHOTO_TYPE_NATIVE.equals(social.photoType) ? PHOTO_TYPE_NATIVE : PHOTO_TYPE_SOCIAL;
    }

    /**
     * Fills the table with the user's social contacts as the CMMS knows them (each one an app user, whose user name
     * is its chat and SIP user name); the table stays as it was when the CMMS can't be asked.
     */
    public void refreshSocialContacts() {
        List<SocialIdentity> contacts;
        try {
            contacts = CmmsApi.getSocialContacts(null, SOCIAL_NETWORK).getContacts();
        } catch (JsonManagerException e) {
            Log.e(TAG, "social contacts not fetched", e);
            return;
        }
        SocialContactsTable.getInstance().clearAll();
        for (SocialIdentity identity : contacts) {
            SocialContactDB contact = new SocialContactDB();
            contact.socialId = identity.getSocialId();
            contact.name = identity.getName();
            contact.phoneNumber = identity.getPrimaryPhoneNumber();
            contact.xmppUsername = identity.getUserId();
            contact.sipUsername = identity.getUserId();
            contact.photoType = PHOTO_TYPE_SOCIAL;
            SocialContactsTable.getInstance().insert(contact);
        }
        for (SocialChangedListener listener : listeners) {
            listener.socialChanged();
        }
    }

    /** Writes the social contacts' numbers in E.164, as the phone's contacts are matched. */
    public void fixNumbersE164() {
        for (SocialContactDB contact : SocialContactsTable.getInstance().getContacts()) {
            String e164 = contact.phoneNumber == null ? null : AddressBookUtils.ParseNumberToE164(contact.phoneNumber);
            if (e164 != null && !e164.equals(contact.phoneNumber)) {
                contact.phoneNumber = e164;
                store(contact);
            }
        }
    }

    /** Marks each social contact whose number a phone contact has as "NATIVE", the others as social. */
    public void refreshNativeContacts() {
        boolean changed = false;
        for (SocialContactDB contact : SocialContactsTable.getInstance().getContacts()) {
            boolean isNative = contact.phoneNumber != null
                    && SyncContactsTable.getInstance().getContactByE164Number(contact.phoneNumber) != null;
            String type = isNative ? PHOTO_TYPE_NATIVE : PHOTO_TYPE_SOCIAL;
            if (!type.equals(contact.photoType)) {
                contact.photoType = type;
                store(contact);
                changed = true;
            }
        }
        if (changed) {
            Log.d(TAG, "social contacts changed");
            for (SocialChangedListener listener : listeners) {
                listener.socialChanged();
            }
        }
    }

    /** A phone contact was removed: the social contacts with its number show their own details again. */
    public void updateRemoveNativeContact(long contactId) {
        refreshNativeContacts();
    }

    private static void store(SocialContactDB contact) {
        SocialContactsTable table = SocialContactsTable.getInstance();
        table.insert(contact, table.getWhereString(new StringBuilder(), false, SocialContactsTable.SOCIAL_ID, true, contact.socialId).toString());
    }
}
