/*
 * Runs the CMMS login screen from SplashActivity against a local CmmsServer, with LoginTasks
 * holding the screen's AsyncTasks until settle so that the client's URLs can be pointed at the
 * server first. The tests walk welcome, terms and the number form to the code field. They sign up
 * and reach PicoStartTab with the SIP account set and a later push token sent, and pick a provider
 * from a searchable list. They recover from a stopped server, have a wrong code refused, and see
 * how a known user's refused login is handled. The results are read both from the server's users
 * and from LoginManager, MVPhoneCommands and Prefs.
 */
package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.Finger;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.WebPageActivity;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.LoginTasks;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.settings.SettingsRowsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Chain A from the launcher against the stand-in CMMS on 127.0.0.1: a new user gives the phone number, gets the
 * code by SMS, signs up and logs in; the login result becomes the SIP account and the main tabs open.
 */
@RunWith(RobolectricTestRunner.class)
public class CMMSLoginActivityTest {
    private final CmmsServer server = new CmmsServer();
    private String[] urls;
    /**
     * The LoginTasks constructor installs itself as the AsyncTask executor, so a fresh one is made
     * in setUp for each test.
     */
    private LoginTasks tasks;

    @Before
    public void setUp() throws Exception {
        urls = server.start(1);
        tasks = new LoginTasks();
        // appInit false makes the launcher treat this as a first start.
        PhApp.appInit = false;
    }

    @After
    public void tearDown() {
        server.stopAll();
    }

    /** The launcher's next screen, the CMMS client pointed at the stand-in before its first request. */
    private CMMSLoginActivity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        CMMSLoginActivity login = (CMMSLoginActivity) Robolectric.buildActivity(CMMSLoginActivity.class, next).setup().get();
        // setUrls comes after the activity is built but before settle, so the requests its
        // AsyncTasks queued while opening go to this server; settling before it would run them
        // with whatever URLs the client held.
        CmmsApi.setUrls(urls);
        tasks.settle();
        return login;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The idle runs what the click posted to the main looper before the caller looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Welcome, terms, the number's form and the SMS notice, up to the field for the code. */
    public static void toSignupScreen(Activity login, LoginTasks tasks) {
        login.findViewById(R.id.continue_btn).performClick();
        login.findViewById(R.id.upcdialog_btn2).performClick();
        ((EditText) login.findViewById(R.id.novocom_number_et)).setText("+972501234567");
        ((EditText) login.findViewById(R.id.mobile_number_et)).setText("0501234567");
        ((EditText) login.findViewById(R.id.paltel_email_et)).setText("a@example.com");
        ((EditText) login.findViewById(R.id.mobile_pass_key_et)).setText("key");
        // Validation runs as an AsyncTask; settle sends it and runs its result, which opens the
        // SMS notice that is then dismissed with its negative button.
        login.findViewById(R.id.validate_btn).performClick();
        tasks.settle();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void newUserSignsUpWithTheSmsCodeAndReachesTheMainTabs() {
        CMMSLoginActivity login = start();
        toSignupScreen(login, tasks);

        ((EditText) login.findViewById(R.id.signup_et)).setText(server.pinFor("972501234567"));
        // The code is looked up under the number without its leading plus, although the form was
        // given +972501234567.
        login.findViewById(R.id.signup_btn).performClick();
        // settle runs the signup and the login that follows it.
        tasks.settle();

        // no push server answers: login follows the signup after the token's wait
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PicoStartTab.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // No token had reached the server by the time of the signup.
        assertNull(server.users.get("user1").pushToken);
        assertEquals("user1", LoginManager.getSipParams().getSipUserName());
        assertTrue(MVPhoneCommands.isAccountSet());
        assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
        assertTrue(Prefs.isAppOpen());

        // a token the system gives later goes to the server when the main screen opens
        Robolectric.buildService(FCMWrapper.class).create().get().onNewToken("fcm-token");
        // The token arrives before PicoStartTab is built; building it and settling sends the
        // token, which the server then stores for user1.
        Robolectric.buildActivity(PicoStartTab.class, next).setup();
        tasks.settle();
        assertEquals("fcm-token", server.users.get("user1").pushToken);
        // no CMS to check the phone's numbers with: the settings offer no invitation
        assertNull(SettingsRowsTest.openFromTheSettingsTab(R.string.settings_invite_friends));
        assertEquals(WebPageActivity.class.getName(),
                SettingsRowsTest.openFromTheSettingsTab(R.string.settings_top_up).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = Finger.SCREEN)
    public void theNumberFormsProviderIsPickedByATouch() {
        CMMSLoginActivity login = start();
        Finger.tap(login.findViewById(R.id.continue_btn));
        Finger.tap(login.findViewById(R.id.upcdialog_btn2));
        // This form has no country to pick, and the provider starts at Local Mobile.
        assertFalse(login.findViewById(R.id.country_selection_tv).isShown());
        TextView provider = (TextView) login.findViewById(R.id.provider_selection_tv);
        assertEquals("Local Mobile", provider.getText().toString());

        Finger.tap(provider);
        ListView providers = (ListView) login.findViewById(R.id.country_selection_lv);
        // Two provider rows are shown, the second one being Local Cellular.
        assertEquals(2, providers.getChildCount());
        assertEquals("Local Cellular", ((TextView) providers.getChildAt(1)).getText().toString());
        Finger.tap(providers.getChildAt(1));
        assertEquals("Local Cellular", ((TextView) login.findViewById(R.id.provider_selection_tv)).getText().toString());

        // a search narrows the list: the row tapped is the provider chosen
        Finger.tap(login.findViewById(R.id.provider_selection_tv));
        ((EditText) login.findViewById(R.id.contact_list_search_et)).setText("cell");
        // The idle lets the search filter's result reach the ListView before the list is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        providers = (ListView) login.findViewById(R.id.country_selection_lv);
        // Only one row matches "cell", so index 0 is Local Cellular, as the last assertion
        // confirms.
        assertEquals(1, providers.getChildCount());
        Finger.tap(providers.getChildAt(0));
        assertEquals("Local Cellular", ((TextView) login.findViewById(R.id.provider_selection_tv)).getText().toString());
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void serverDownOrAWrongCodeShowTheScreensError() throws Exception {
        // With the server stopped before start, the first request fails and the latest alert shows
        // the connection error.
        server.stopAll();
        CMMSLoginActivity login = start();
        assertEquals(login.getString(R.string.connection_error_message), message());

        // back up (on a new port): retry
        CmmsServer up = new CmmsServer();
        try {
            urls = up.start(1);
            CmmsApi.setUrls(urls);
            // The dialog's positive button retries, and settle runs the retried request against
            // the new server.
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            tasks.settle();
            toSignupScreen(login, tasks);
            String pin = up.pinFor("972501234567");
            ((EditText) login.findViewById(R.id.signup_et)).setText(pin.equals("1000") ? "1001" : "1000");
            login.findViewById(R.id.signup_btn).performClick();
            tasks.settle();
        } finally {
            up.stopAll();
        }
        // The wrong code gives the signup error text followed by " (6)", no user is created and no
        // activity starts.
        assertEquals(login.getString(R.string.cmms_signup_error_msg) + " (6)", message());
        assertTrue(up.users.isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** A user who signed up on this device earlier. */
    private void signedUp() throws Exception {
        // CmmsApi is driven directly, outside the activity, so that the server holds user1 before
        // the screen opens, and the CMMS_LOGGED_IN flag marks a saved login.
        CmmsApi.init(RuntimeEnvironment.getApplication(), urls, "pico", "en_US", 1, 1, 34, "vendor", "model", "udid", true, "1", false, "dev");
        CmmsApi.validateMobileNumber("972501234567", null, "IL", "en", false, "SMS", null, null, null);
        CmmsApi.signup(server.pinFor("972501234567"));
        Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
    }

    @Test
    public void refusedLoginOfAKnownUser() throws Exception {
        // the password changed on the server: the login starts again at the welcome screen
        signedUp();
        // Changing the password on the server makes the saved login fail when the screen opens.
        server.users.get("user1").password = "changed";
        CMMSLoginActivity login = start();
        // continue_btn belongs to the welcome step, so finding it shows the screen went back to
        // the start; the refused login also clears CMMS_LOGGED_IN.
        assertTrue(login.findViewById(R.id.continue_btn) != null);
        assertFalse(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN));

        // the user is gone: the screen says so
        signedUp();
        // With no users on the server, the login fails in another way: the screen shows
        // cmms_login_error13_msg and starts nothing.
        server.users.clear();
        login = start();
        assertEquals(login.getString(R.string.cmms_login_error13_msg), message());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
