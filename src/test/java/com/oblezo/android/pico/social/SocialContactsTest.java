package com.oblezo.android.pico.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Social contacts stored in the app's database and found by the lookups of the chat and call
 * screens: by chat jid, social id and phone number.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialContactsTest {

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
        assertEquals("Ron O'Hara", table.getNameByJid("ron@chat.example.org"));
        assertEquals("+972521234567", table.getPhoneNumberByJid("dana@chat.example.org"));
        assertArrayEquals(new byte[]{1, 2, 3}, table.getPhotoByJid("dana@chat.example.org"));
        assertEquals("sip-ron", table.getContactBysocialId("fb-2").sipUsername);

        assertNull(table.getNameByPhoneNumber("' OR 1=1 --"));
        assertNull(table.getContactByJid("nobody@chat.example.org"));
        assertNull(table.getContactByJid(null));
    }
}
