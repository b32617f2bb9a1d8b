/*
 * Each test first stages a saved login through savedLogin: a CMMS login answer is parsed and
 * stored offline, the logged-in flag is set, the login state is CRUSHED and PhApp.appInit is
 * false, which is how SplashActivity finds it in a fresh process. The Splash is then built, and
 * its next started intent is replayed into PicoStartTab. The tests check that the login resumes
 * with its SIP account, that stored SIP preferences decide the transport, that a login saved under
 * another device id goes back through the CMMS and ends in a SIP REGISTER, and that the settings'
 * exit clears the login so the next start lands on CMMSLoginActivity.
 */
package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.data.CmmsPrefs;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.pico.Finger;
import com.oblezo.android.pico.LoginScreens;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PhoneScreensTest;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.settings.SettingsRowsTest;
import com.oblezo.sip.stack.transport.Transport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

/** A login kept across a restart, and the log-out that ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSettingsResources.class)
public class LoginManagerTest {

    /** The state a CMMS login leaves behind, as a new process finds it. */
    private static void savedLogin() {
        CmmsApiLoginResponse answer = new CmmsApiLoginResponse(Collections.singletonList(new CmmsApiResourceAllocation("SIP",
                "127.0.0.1", 5060, 0, "UDP", Collections.singletonMap("username", "user1"))), null, "", null, null, null, null, null, null, null, null);
        new OfflineMode(null).saveClrw(CMMSClrwParser.parse(answer));
        Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
        LoginScreens.savedLoginOnThisDevice();
        // CRUSHED and appInit false are what a new process finds; the first test expects Splash
        // and PicoStartTab to bring the state from here to ACTIVE.
        LoginManager.setAppState(LoginManager.AppLoginState.CRUSHED);
        PhApp.appInit = false;
    }

    @Test
    public void savedLoginStartsAgainOnTheMainTabsWithItsSipAccount() {
        savedLogin();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // With a saved login, the launcher skips the login screens and goes straight to the main
        // tabs.
        assertEquals(PicoStartTab.class.getName(), next.getComponent().getClassName());

        PicoStartTab main = Robolectric.buildActivity(PicoStartTab.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
        // The user name comes from the username parameter of the saved answer's resource, as built
        // in savedLogin.
        assertEquals("user1", LoginManager.getSipParams().getSipUserName());
        assertTrue(MVPhoneCommands.isAccountSet());
    }

    @Test
    public void storedSipSettingsKeepTheirTransportAfterARestart() {
        savedLogin();
        // These preferences give TLS on port 5061 while the saved answer gives UDP on 5060; the
        // final assertion shows that the stored transport is the one in use after the restart.
        Prefs2.setString(Prefs2.PF.SIP_USERNAME, "user1");
        Prefs2.setString(Prefs2.PF.SIP_PROXY_IP, "127.0.0.1");
        Prefs2.setString(Prefs2.PF.SIP_PROXY_PORT, "5061");
        Prefs2.setString(Prefs2.PF.SIP_PROXY_TRANSPORT, "TLS");
        // Robolectric only records the activity a Splash starts, so its next intent is replayed by
        // hand into PicoStartTab.
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        Robolectric.buildActivity(PicoStartTab.class, next).setup();
        assertEquals(Transport.TLS, LoginManager.getSipParams().getSipProxyTransportObject());
    }

    @Test
    public void savedLoginOfAnotherDeviceLogsInSilentlyAtTheCmmsAndStartsThePhone() throws Exception {
        CmmsServer server = new CmmsServer();
        // start(1) returns the server's URLs, and the cmms_urls resource is replaced with them so
        // that the app's CMMS calls reach this server.
        ShadowSettingsResources.set(R.array.cmms_urls, server.start(1));
        // A UDP socket on an ephemeral loopback port acts as the registrar; its port is handed to
        // the server, and the REGISTER at the end is received on it.
        DatagramSocket registrar = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server.sipPort = registrar.getLocalPort();
        try {
            // the account the CMMS signup left; the login was saved on another device
            CmmsServer.User user = server.addUser("+15550001", null);
            new CmmsPrefs(RuntimeEnvironment.getApplication()).putString("userName", "user1");
            new CmmsPrefs(RuntimeEnvironment.getApplication()).putString("password", user.password);
            savedLogin();
            // The device id differs from the one in place when savedLogin ran, and the test
            // expects a silent CMMS login instead of reuse of the saved answer.
            Prefs2.setString(Prefs2.PF.DEVICE_UNIQUE_ID, "another device");

            Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
            assertEquals(PicoStartTab.class.getName(), next.getComponent().getClassName());
            // the re-login's end hands the phone's start to the start-up job, which the system then runs
            PhoneScreensTest.waitFor(() -> LoginManager.getAppState() == LoginManager.AppLoginState.CRUSHED);
            Robolectric.buildService(SipPhoneService.class).create().get().onHandleWork(new Intent());

            // the account moved to this device, then the login
            assertEquals(Collections.singletonList(RuntimeEnvironment.getApplication().getString(R.string.desktop_name)), user.devices);
            // The last request the server logged has to be the login POST for user1, so the move
            // of the account to this device came before it.
            assertTrue(server.requestLines.get(server.requestLines.size() - 1).matches("POST .*/user1/.*/login"));
            assertTrue(MVPhoneCommands.isAccountSet());
            DatagramPacket register = new DatagramPacket(new byte[4096], 4096);
            // The 15 s timeout makes a missing REGISTER fail the test with a
            // SocketTimeoutException instead of blocking it forever.
            registrar.setSoTimeout(15000);
            registrar.receive(register);
            assertTrue(new String(register.getData(), 0, register.getLength()).startsWith("REGISTER sip:"));
        } finally {
            // Socket and server are released in finally, so a failed assertion leaves no port
            // bound for later tests.
            registrar.close();
            server.stopAll();
        }
    }

    @Test
    @Config(qualifiers = Finger.SCREEN)
    public void exitFromTheSettingsLogsOutAndTheNextStartAsksForTheLogin() {
        savedLogin();
        // The extra naming the SETTINGS tab goes to the Splash; the lookup of settings_list below
        // relies on PicoStartTab opening on that tab.
        Intent start = new Intent().putExtra(PicoStartTab.FIRST_ACTIVITY_TO_DISPLAY, PicoStartTabFragment.TabItem.SETTINGS);
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class, start).setup().get()).getNextStartedActivity();
        PicoStartTab main = Robolectric.buildActivity(PicoStartTab.class, next).setup().get();
        // Idling the main looper lets the tab fragment build its view before settings_list is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) main.getTabsFragment().getCurrentFragment().getView().findViewById(R.id.settings_list);
        assertTrue(SettingsRowsTest.tapRow(rows, main.getString(R.string.settings_exit)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        assertFalse(Prefs.isAppOpen());
        assertFalse(PhApp.appInit);
        next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        // After the exit, the launcher falls back to the CMMS login screen, named here by its
        // class name string.
        assertEquals("com.oblezo.android.pico.paltel.CMMSLoginActivity", next.getComponent().getClassName());
    }
}
