package com.oblezo.android.pico.social;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.mvutil.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the social contacts (SocialContactsTable) in step with the phone's contacts: their numbers
 * in E.164, and their photo type "NATIVE" while a phone contact has the same number (its photo and
 * details are then shown instead). Tells the lists when the social contacts changed.
 */
public class SocialManager {

    private static final String TAG = "SocialManager";

    public static final String PHOTO_TYPE_NATIVE = "NATIVE";
    public static final String PHOTO_TYPE_SOCIAL = "SOCIAL";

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
