/*
 * Follows a generic login from the splash screen to the invite-friends screen. The branding and
 * CMS URLs are overridden through ShadowSettingsResources and point at a CMS REST server on a free
 * loopback port. After each step, tasks.settle is called before the next check. The test checks
 * the listed contacts, ticks two, and sends through the composer screen, whose send starts an
 * ACTION_SENDTO intent. It then stops the server and opens the screen again to check the error
 * path. tearDown stops the server once more, which also covers a test that fails before its own
 * stop.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.login.LoginTasks;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.settings.SettingsRowsTest;
import com.oblezo.android.standin.ContactsProviderStandIn;
import com.oblezo.ws.standin.CmsRestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Invite friends, from the settings tab after a login: with a CMS branding (GENERIC) the phone's numbers are checked
 * with the CMS (stand-in on 127.0.0.1), app users marked and not selectable, and the invitation to the numbers
 * picked leaves through the phone's messaging app; without the CMS the retry dialog shows. (A CMMS branding has no
 * CMS to ask and offers no such row: CMMSLoginActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSettingsResources.class)
public class InviteFriendsTest {

    /**
     * One per test instance; open and the login steps settle it before reading the screens.
     */
    private final LoginTasks tasks = new LoginTasks();
    private final CmsRestServer server = new CmsRestServer();

    @After
    public void tearDown() {
        server.stop();
    }

    private static void contact(String name, String number) {
        NativeContactObject contact = new NativeContactObject();
        contact.setDisplayName(name);
        contact.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, number));
        NativeContactInsertEdit.addContact(contact, null, "acc", "pico");
    }

    private ViralDistributionActivity open() {
        // Opens the invite row from the settings tab with SettingsRowsTest's helper, then builds
        // the activity from the intent it returns.
        Intent invite = SettingsRowsTest.openFromTheSettingsTab(R.string.settings_invite_friends);
        assertEquals(ViralDistributionActivity.class.getName(), invite.getComponent().getClassName());
        ViralDistributionActivity screen = Robolectric.buildActivity(ViralDistributionActivity.class, invite).setup().get();
        // Settling before returning means the screen's number check with the CMS has finished, or
        // failed, before callers read the list or the dialogs.
        tasks.settle();
        return screen;
    }

    /** an error dialog shows (the progress dialog of the contacts' check is not one) */
    private static boolean errorShown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of Dialog, so it is excluded here to leave only an error
        // dialog.
        return latest != null && latest.isShowing() && !(latest instanceof ProgressDialog);
    }

    /**
     * Builds each adapter view fresh, with no view to reuse, and returns the first whose number
     * field matches exactly. Otherwise the test fails.
     */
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
    public void aGenericLoginsInvitationToTheTickedContactsLeavesThroughThePhonesMessagingApp() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        contact("Bob", "+15550002");
        contact("Carol", "+15559999");
        contact("Dan", "+15558888");
        // alice is the login account. bob's number matches contact Bob's, so Bob's row must show
        // the app marker and a disabled checkbox, while Carol and Dan are not users.
        server.addUser("alice", "secret", "127.0.0.1", "+15550001");
        server.addUser("bob", "secret", "127.0.0.1", "+15550002");
        // start returns the port the server bound, which forms the URL used for both the CMS and
        // the token service.
        String url = "http://127.0.0.1:" + server.start();
        ShadowSettingsResources.set(R.string.login_branding_type, "GENERIC");
        ShadowSettingsResources.set(R.string.cmms_enable, "0");
        ShadowSettingsResources.set(R.string.cms_version, "7");
        ShadowSettingsResources.set(R.string.cms, url);
        ShadowSettingsResources.set(R.string.token_service, url);
        // the launcher's login screen: user, password, the terms accepted; the login syncs the phone's contacts
        Activity login = Robolectric.buildActivity(GenericLoginActivity.class, shadowOf(Robolectric.buildActivity(SplashActivity.class)
                .setup().get()).getNextStartedActivity()).setup().get();
        tasks.settle();
        ((EditText) login.findViewById(R.id.login_user_et)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        tasks.settle();
        login.findViewById(R.id.upcdialog_btn2).performClick();
        tasks.settle();
        assertEquals(PicoStartTab.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Waits up to 300 × 50 ms, about 15 s, for the contact sync started by the login to hold
        // all three contacts. The list count below fails if it never does.
        for (int i = 0; i < 300 && SyncContactsTable.getInstance().getContacts(false).size() < 3; i++) {
            Thread.sleep(50);
        }

        ViralDistributionActivity screen = open();
        ListView list = screen.findViewById(R.id.viral_contact_list_lv);
        // One row per phone contact: three.
        assertEquals(3, list.getAdapter().getCount());
        View bob = row(list, "+15550002");
        assertEquals(View.VISIBLE, bob.findViewById(R.id.viral_row_has_app).getVisibility());
        assertFalse(bob.findViewById(R.id.viral_row_check).isEnabled());
        ((CheckBox) row(list, "+15559999").findViewById(R.id.viral_row_check)).setChecked(true);
        ((CheckBox) row(list, "+15558888").findViewById(R.id.viral_row_check)).setChecked(true);
        screen.findViewById(R.id.viral_send_button).performClick();
        // Send finishes the screen. LoginScreens.next waits for the composer screen it opens and
        // builds it.
        assertTrue(screen.isFinishing());
        Activity composer = LoginScreens.next(screen);
        ((EditText) composer.findViewById(R.id.sms_message_et)).append(" See you!");
        composer.findViewById(R.id.sms_send_btn).performClick();

        // The SMS intent is read from the application's started activities, not from the
        // composer's.
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The URI lists the two ticked numbers in the order they were ticked, each followed by a
        // semicolon. Bob, who cannot be ticked, is absent.
        assertEquals("smsto:+15559999;+15558888;", sms.getDataString());
        // The body is the viral_message string followed by the text appended in the composer.
        assertEquals(screen.getString(R.string.viral_message) + " See you!", sms.getStringExtra("sms_body"));

        // With the server stopped, reopening the screen must show an error dialog and leave the
        // list with no adapter.
        server.stop();
        ViralDistributionActivity offline = open();
        assertTrue(errorShown());
        assertNull(((ListView) offline.findViewById(R.id.viral_contact_list_lv)).getAdapter());
    }
}
