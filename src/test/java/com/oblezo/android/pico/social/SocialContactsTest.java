/*
 * Fills the app's social contacts table through its singleton and checks its lookups, then runs
 * the first contact sync against ContactsProviderStandIn and checks how social contacts are
 * matched with phone contacts. The first test reads names, numbers, photos and SIP names back by
 * phone number, by full chat address and by social id, and expects null for unknown, odd or null
 * keys. The second adds a phone contact whose number matches one social contact in another format.
 * It expects one change notice, the matched contact's photo type switched to the phone's, its
 * number stored in international form and the unmatched contact left as it was.
 */
package com.oblezo.android.pico.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;

import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.standin.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Social contacts stored in the app's database and found by the lookups of the chat and call
 * screens: by chat jid, social id and phone number; after the first contact sync, their numbers in E.164
 * and the ones the address book holds shown with the phone contact's details.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialContactsTest {

    /**
     * Builds a social contact row with its fields set directly. The SIP name is derived from the
     * chat name, so "ron" gives "sip-ron", which the social-id lookup below checks. Every row
     * starts with the social photo type.
     */
    private static SocialContactDB contact(String socialId, String name, String number, String xmppUser, byte[] photo) {
        SocialContactDB contact = new SocialContactDB();
        contact.socialId = socialId;
        contact.name = name;
        contact.phoneNumber = number;
        contact.xmppUsername = xmppUser;
        contact.sipUsername = "sip-" + xmppUser;
        contact.photo = photo;
        contact.photoType = "SOCIAL";
        return contact;
    }

    @Test
    public void socialContactsFoundByJidIdAndNumber() {
        SocialContactsTable table = SocialContactsTable.getInstance();
        table.insert(contact("fb-1", "Dana Levi", "+972521234567", "dana", new byte[]{1, 2, 3}));
        table.insert(contact("fb-2", "Ron O'Hara", "+972527654321", "ron", null));

        assertEquals("Dana Levi", table.getNameByPhoneNumber("+972521234567"));
        // Rows hold only the chat user name while these lookups get full addresses, so they pass
        // only if the table relates the address to the stored user name.
        assertEquals("Ron O'Hara", table.getNameByJid("ron@chat.example.org"));
        assertEquals("+972521234567", table.getPhoneNumberByJid("dana@chat.example.org"));
        assertArrayEquals(new byte[]{1, 2, 3}, table.getPhotoByJid("dana@chat.example.org"));
        assertEquals("sip-ron", table.getContactBysocialId("fb-2").sipUsername);

        // A number made of quote and SQL text must find nothing, and an unknown or null address
        // must give null rather than an error.
        assertNull(table.getNameByPhoneNumber("' OR 1=1 --"));
        assertNull(table.getContactByJid("nobody@chat.example.org"));
        assertNull(table.getContactByJid(null));
    }

    @Test
    public void contactSyncMatchesSocialContactsWithThePhonesContacts() {
        // Registers ContactsProviderStandIn for the contacts authority, so the phone contact added
        // below and the sync both use it.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Social numbers are stored in local form while the phone contact's number has dashes, so
        // a match has to see through both formats.
        SocialContactsTable.getInstance().insert(contact("fb-1", "Dana L", "0521234567", "dana", null));
        SocialContactsTable.getInstance().insert(contact("fb-2", "Ron O", "0527654321", "ron", null));
        NativeContactObject dana = new NativeContactObject();
        dana.setDisplayName("Dana Levi");
        dana.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, "052-123-4567"));
        NativeContactInsertEdit.addContact(dana, null, "acc", "pico");
        List<String> changes = new ArrayList<String>();
        // Records each change notice so the test can count them after the sync.
        SocialManager.getInstance().registerSocialChangedListener(() -> changes.add("changed"));

        // A logged-in SIP name and the first-sync flag are set before the sync, as they would be
        // on its first run after a login.
        Prefs2.setString(Prefs2.PF.SIP_USERNAME, "alice");
        Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, true);
        SyncContactManager.getInstance().syncContacts(null);

        // Exactly one notice is expected for the whole sync, not one per contact.
        assertEquals("[changed]", changes.toString());
        XMPPContact chatDana = new XMPPContact("dana@chat.example.org", "dana");
        assertTrue(SocialManager.getInstance().isSocialXmppContact(chatDana));
        // assertSame expects the very constant. The matched contact takes the phone photo type,
        // while the unmatched contact below keeps the social type.
        assertSame(SocialManager.PHOTO_TYPE_NATIVE, SocialManager.getInstance().getPhotoIdType(chatDana));
        assertEquals(SocialManager.PHOTO_TYPE_SOCIAL, SocialManager.getInstance().getPhotoIdType(new XMPPContact("ron@chat.example.org", "ron")));
        // The matched contact's local number 0521234567 is now stored as +972521234567.
        assertEquals("+972521234567", SocialContactsTable.getInstance().getPhoneNumberByJid("dana@chat.example.org"));
        // A chat address with no social row must not count as social.
        assertFalse(SocialManager.getInstance().isSocialXmppContact(new XMPPContact("eve@chat.example.org", "eve")));
    }
}
