package com.oblezo.android.pico.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.login.LoginTasks;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.paltel.CMMSLoginActivityTest;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.standin.ContactsProviderStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts (stand-in provider) synced into the Sync tables, found by number, by E.164
 * and by their name spelt on the keypad; a changed or deleted contact is synced again. A new user's
 * first start syncs them, with the social contacts of the CMMS (stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSettingsResources.class)
public class ContactSyncTest {

    /**
     * Filled by callBack during a sync. It keeps arrival order, which the assertions ignore by
     * going through sorted().
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Only onAdded, onModified, onDeleted and onSyncDone record anything. The first-sync callbacks
     * and onSyncStart are left empty, so they add nothing to events.
     */
    private final BaseSyncContacts.SyncCallBack callBack = new BaseSyncContacts.SyncCallBack() {
        public void onAdded(SyncContact entry) { events.add("added " + entry.displayName); }
        public void onModified(SyncContact entry) { events.add("modified " + entry.displayName); }
        // A deleted entry is recorded by its id rather than its name, and the test builds the
        // expected string from the id that add returned.
        public void onDeleted(SyncContact entry) { events.add("deleted " + entry.id); }
        public void onFirstAdded(SyncContact entry) { }
        public void onFirstModified(SyncContact entry) { }
        public void onFirstDeleted(SyncContact entry) { }
        public void onSyncDone() { events.add("done"); }
        public void onSyncStart() { }
    };

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /**
     * Inserts a contact with one mobile number and returns its id. Later assertions use that same
     * id both as the sync table's contact id and as the raw contact id.
     */
    private static long add(String name, String number) {
        NativeContactObject contact = new NativeContactObject();
        contact.setDisplayName(name);
        contact.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, number));
        return NativeContactInsertEdit.addContact(contact, null, "acc", "pico");
    }

    @Test
    public void phoneContactsAreSyncedAndFound() {
        long dana = add("Dana Levi", "0521234567");
        add("Avi Cohen", "035550000");

        SyncContactManager.getInstance().syncContacts(callBack);

        // Sorted lexically, "added Avi Cohen" comes before "added Dana Levi", which comes before
        // "done". Each of the two inserted contacts is therefore reported added exactly once
        // before the sync finishes.
        assertEquals("[added Avi Cohen, added Dana Levi, done]", sorted(events));
        assertEquals("Dana Levi", AddressBookUtils.getNameByPhoneNumber("0521234567"));
        // The local number 0521234567 loses its leading 0 and gains +972, which gives
        // +972521234567. The next line looks Dana up by that form.
        assertEquals("+972521234567", AddressBookUtils.ParseNumberToE164("0521234567"));
        assertEquals(dana, AddressBookUtils.getContactsByPhoneNumber("+972521234567").id);
        // The smart dialer matches "1234" inside Dana's 0521234567. Avi's 035550000 does not
        // contain it.
        assertEquals("Dana Levi", SyncContactsTable.getInstance().getSmartDialerContacts("1234").get(0).displayName);
        // D-A-N-A on the keypad
        assertEquals("Dana Levi", SyncContactsTable.getInstance().getContactsByNumberAsName("3262").get(0).displayName);
        // The stored phone keeps the number as it was inserted, not its E.164 form.
        assertEquals("0521234567", SyncContactsTable.getInstance().getContactById(dana).getPhones().get(0).getNumber());
    }

    @Test
    public void aChangedOrDeletedContactIsSyncedAgain() {
        long dana = add("Dana Levi", "0521234567");
        long avi = add("Avi Cohen", "035550000");
        // A null callback is accepted. This first sync fills the tables without recording
        // anything, so events later hold only the second sync's changes.
        SyncContactManager.getInstance().syncContacts(null);
        // A-V-I on the keypad
        assertEquals("Avi Cohen", SyncContactsTable.getInstance().getContactsByNumberAsName("284").get(0).displayName);

        // The edited flags mark the name and the first phone as changed before editContact writes
        // the contact back.
        NativeContactObject changed = NativeContactUtils.getContactById(dana);
        changed.setDisplayName("Dana Cohen");
        changed.nameEdited = true;
        changed.getPhones().get(0).setNumber("0527777777");
        changed.getPhones().get(0).edited = true;
        NativeContactInsertEdit.editContact(changed, null);
        android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        // Removes the data rows of Avi's raw contact directly through the resolver. The next sync
        // reports that contact deleted.
        resolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(avi)});

        SyncContactManager.getInstance().syncContacts(callBack);

        // Sorted, "deleted <id>" comes before "done", because 'e' sorts before 'o', and "done"
        // comes before "modified Dana Cohen". Each change is reported once.
        assertEquals("[deleted " + avi + ", done, modified Dana Cohen]", sorted(events));
        assertEquals("Dana Cohen", AddressBookUtils.getNameByPhoneNumber("0527777777"));
        // The old number no longer resolves, so the sync replaced the phone instead of adding a
        // second one.
        assertNull(SyncContactsTable.getInstance().getContactByPhoneNumber("0521234567"));
        assertNull(SyncContactsTable.getInstance().getContactById(avi));
        // A-V-I, typed as 284, found Avi before the delete and finds nothing after it.
        assertTrue(SyncContactsTable.getInstance().getContactsByNumberAsName("284").isEmpty());
    }

    @Test
    public void aNewUsersFirstStartSyncsThePhonesContactsAndTheSocialContacts() throws Exception {
        add("Dana Levi", "0521234567");
        CmmsServer server = new CmmsServer();
        ShadowSettingsResources.set(R.array.cmms_urls, server.start(1));
        // Two social contacts belong to the number that signs up. Dana L's +972521234567 is the
        // E.164 form of the phone contact's 0521234567, while Ron O's number is not on the phone.
        server.socialContacts.put("972501234567", new JSONArray()
                .put(new JSONObject().put("socialId", "fb-1").put("name", "Dana L").put("primaryPhoneNumber", "+972521234567").put("userId", "user7"))
                .put(new JSONObject().put("socialId", "fb-2").put("name", "Ron O").put("primaryPhoneNumber", "+972527654321").put("userId", "user8")));
        FCMWrapper.getInstance().onNewToken("fcm-token");
        LoginTasks tasks = new LoginTasks();
        try {
            // the launcher's login screen: the number, the code the SMS brought, signup and login
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Activity login = Robolectric.buildActivity(CMMSLoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            tasks.settle();
            CMMSLoginActivityTest.toSignupScreen(login, tasks);
            tasks.settle();
            ((EditText) login.findViewById(R.id.signup_et)).setText(server.pinFor("972501234567"));
            login.findViewById(R.id.signup_btn).performClick();
            tasks.settle();
            // The main tabs are built from the intent that the login screen started after signup.
            PicoStartTab tabs = Robolectric.buildActivity(PicoStartTab.class, shadowOf(login).getNextStartedActivity()).setup().get();

            // Polls at most 300 times 50 ms, about 15 seconds, while the first-sync flag is still
            // set. The loop leaves early once the flag clears and does not fail on timeout by
            // itself.
            for (int i = 0; i < 300 && Prefs2.getBoolean(Prefs2.PF.FIRST_SYNC_FLAG); i++) {
                Thread.sleep(50);
            }
            // the dial pad finds the phone's contact
            for (char key : "1234".toCharArray()) {
                // Resolves the ids dialpad_key_1 to dialpad_key_4 by name at run time and presses
                // them in order.
                tabs.findViewById(tabs.getResources().getIdentifier("dialpad_key_" + key, "id", tabs.getPackageName())).performClick();
            }
            tasks.settle();
            assertEquals("Dana Levi", ((TextView) tabs.findViewById(R.id.smartdialer_contact_name_tv)).getText().toString());
            // the CMMS's social contacts: the one the phone has shown with the phone's details
            assertEquals("Ron O", SocialContactsTable.getInstance().getNameByJid("user8@x"));
            // user7's number matches a phone contact, so its photo type is the native one. user8
            // has no phone contact and gets the social type.
            assertSame(SocialManager.PHOTO_TYPE_NATIVE, SocialManager.getInstance().getPhotoIdType(new XMPPContact("user7@x", "Dana L")));
            assertEquals(SocialManager.PHOTO_TYPE_SOCIAL, SocialManager.getInstance().getPhotoIdType(new XMPPContact("user8@x", "Ron O")));
        } finally {
            // Stops the server in finally, so it is stopped even when an assertion fails.
            server.stopAll();
        }
    }

    /**
     * Sorts a copy so the events list itself keeps arrival order. The result is in List.toString
     * form, such as "[a, b]".
     */
    private static String sorted(List<String> events) {
        List<String> copy = new ArrayList<String>(events);
        java.util.Collections.sort(copy);
        return copy.toString();
    }
}
