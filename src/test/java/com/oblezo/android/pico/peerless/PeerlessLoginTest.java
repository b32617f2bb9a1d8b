package com.oblezo.android.pico.peerless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.oblezo.android.pico.LoginScreens.errorMessage;
import static com.oblezo.android.pico.LoginScreens.idle;
import static com.oblezo.android.pico.LoginScreens.next;

import android.app.Activity;
import android.provider.Settings;
import android.widget.EditText;

import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Peerless branding from the launcher against the stand-in CMMS on 127.0.0.1: the device's IMEI finds the
 * user; an unknown IMEI asks for number and password, a wrong password is refused with the screen's error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media",
        shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class, ShadowSettingsResources.class})
public class PeerlessLoginTest {
    // Written as the secure ANDROID_ID in setUp; the first test registers a user under it, the
    // second under a different id.
    private static final String IMEI = "356938035643809";
    private final CmmsServer server = new CmmsServer();

    @Before
    public void setUp() throws Exception {
        // These statics live across tests in the same JVM, so they are reset before each one.
        PhApp.appInit = false;
        LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, IMEI);
        ShadowSettingsResources.set(R.string.login_branding_type, "PEERLESS");
        ShadowSettingsResources.set(R.array.cmms_urls, server.start(1));
    }

    @After
    public void tearDown() {
        server.stopAll();
    }

    @Test
    public void knownImeiLogsInToTheMainTabs() throws Exception {
        // Registers the user under this device's id and adds the desktop name to its device list.
        server.addUser("+15550001", IMEI).devices.add(RuntimeEnvironment.getApplication().getString(R.string.desktop_name));

        Activity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(login instanceof PeerlessLoginActivity);
        Activity main = next(login);

        assertEquals("com.oblezo.android.pico.login.PicoStartTab", main.getClass().getName());
        assertEquals("user1", LoginManager.getClrw().getAcc().getSc().getUn());
        assertTrue(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN));
        assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
    }

    @Test
    public void unknownImeiAsksForNumberAndPasswordAndRefusesAWrongOne() throws Exception {
        CmmsServer.User user = server.addUser("+15550002", "356938035643810");
        Activity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // Lets the login screen's pending work run before the fields are typed into.
        idle(5);

        ((EditText) login.findViewById(R.id.login_user_et)).setText("+15550002");
        ((EditText) login.findViewById(R.id.login_password_et)).setText("wrong");
        login.findViewById(R.id.login_btn).performClick();
        // The screen shows its validation message with the server's code appended in parentheses.
        assertEquals(login.getString(R.string.cmms_validation_error_msg) + " (13)", errorMessage());

        ((EditText) login.findViewById(R.id.login_password_et)).setText(user.password);
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("com.oblezo.android.pico.login.PicoStartTab", next(login).getClass().getName());
        assertEquals(login.getString(R.string.desktop_name), user.devices.get(0));
    }
}
