package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.settings.SettingsRowsTest;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.manager.HessianTestRunner;
import com.oblezo.ws.standin.CmsHessianServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Invite friends, from the settings tab: the address book's numbers are checked with the CMS (stand-in on 127.0.0.1),
 * app users marked and not selectable, and the invitation for the numbers picked handed to the
 * SMS composer; without the CMS the retry dialog shows.
 */
@RunWith(HessianTestRunner.class)
public class InviteFriendsTest {

    private final CmsHessianServer server = new CmsHessianServer();

    @After
    public void tearDown() {
        server.stop();
    }

    private static void contact(long id, String name, String number) {
        NativeContactObject contact = new NativeContactObject();
        contact.setDisplayName(name);
        contact.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, number));
        SyncContactsTable.getInstance().setNewContact(contact, id);
    }

    private static ViralDistributionActivity open() throws InterruptedException {
        Intent invite = SettingsRowsTest.openFromTheSettingsTab(R.string.settings_invite_friends);
        assertEquals(ViralDistributionActivity.class.getName(), invite.getComponent().getClassName());
        ViralDistributionActivity screen = Robolectric.buildActivity(ViralDistributionActivity.class, invite).setup().get();
        ListView list = screen.findViewById(R.id.viral_contact_list_lv);
        for (int i = 0; i < 100 && list.getAdapter() == null && !errorShown(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    /** an error dialog shows (the progress dialog of the contacts' check is not one) */
    private static boolean errorShown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() && !(latest instanceof ProgressDialog);
    }

    private static View row(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (number.equals(((TextView) row.findViewById(R.id.viral_row_number)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(number + " not listed");
    }

    @Test
    public void appUsersMarkedAndTheOthersPickedAreInvited() throws Exception {
        String url = "http://127.0.0.1:" + server.start();
        server.addUser("alice", "+15550001");
        server.addUser("bob", "+15550002");
        CmsWrapper.setCMSVersion(CMSVersion.version5);
        CmsWrapper.init(url, url, RuntimeEnvironment.getApplication(), "1", new ArrayList<String>(), false);
        CmsWrapper.setUniqueUserIdentifier("alice");
        assertNotNull(CmsWrapper.getToken());
        contact(1, "Bob", "+15550002");
        contact(2, "Carol", "+15559999");
        contact(3, "Dan", "+15558888");

        ViralDistributionActivity screen = open();
        ListView list = screen.findViewById(R.id.viral_contact_list_lv);
        assertEquals(3, list.getAdapter().getCount());
        View bob = row(list, "+15550002");
        assertEquals(View.VISIBLE, bob.findViewById(R.id.viral_row_has_app).getVisibility());
        assertFalse(bob.findViewById(R.id.viral_row_check).isEnabled());
        View carol = row(list, "+15559999");
        assertEquals(View.GONE, carol.findViewById(R.id.viral_row_has_app).getVisibility());
        ((CheckBox) carol.findViewById(R.id.viral_row_check)).setChecked(true);

        screen.findViewById(R.id.viral_send_button).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(SmsComposeActivity.class.getName(), sms.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        SmsComposeActivity composer = Robolectric.buildActivity(SmsComposeActivity.class, sms).setup().get();
        assertEquals("+15559999", ((TextView) composer.findViewById(R.id.sms_to_et)).getText().toString());
        assertEquals(screen.getString(R.string.viral_message), ((TextView) composer.findViewById(R.id.sms_message_et)).getText().toString());

        server.stop();
        ViralDistributionActivity offline = open();
        assertTrue(errorShown());
        assertEquals(null, ((ListView) offline.findViewById(R.id.viral_contact_list_lv)).getAdapter());
    }
}
