/*
 * Drives the landline login from SplashActivity against a local CmmsServer, with the branding and
 * the CMMS URL list replaced through ShadowSettingsResources and the audio classes shadowed. One
 * test types the landline number, the mobile number and the pass key. It sends a wrong SMS code
 * and sees it refused, then sends the server's code and reaches PicoStartTab with user1 signed up
 * under the landline. It also checks that the two domain languages become the settings' language
 * list. The other test stops the server first and expects the connection error.
 */
package com.oblezo.android.pico.login.sbb;

import static com.oblezo.android.pico.LoginScreens.errorMessage;
import static com.oblezo.android.pico.LoginScreens.idle;
import static com.oblezo.android.pico.LoginScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.pico.ChooseLanguageActivity;
import com.oblezo.android.pico.Finger;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.settings.SettingsRowsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The landline login (SBBLoginHandler, the Pelephone branding's screen) from the launcher against the stand-in
 * CMMS on 127.0.0.1: landline and mobile number, the code sent by SMS (a wrong one refused), signup, login, main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media",
        shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class, ShadowSettingsResources.class})
public class SBBLoginTest {
    private final CmmsServer server = new CmmsServer();

    @Before
    public void setUp() throws Exception {
        // appInit false and state CLOSED make the launcher treat the run as a first start with no
        // login.
        PhApp.appInit = false;
        LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
        // This branding value decides which login activity the launcher opens, as the first
        // assertion of the landline test checks.
        ShadowSettingsResources.set(R.string.login_branding_type, "PELEPHONE");
        // The URLs are set before any Splash is built, because the login screen sends its first
        // request as it opens.
        ShadowSettingsResources.set(R.array.cmms_urls, server.start(1));
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees its port.
        server.stopAll();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    @Config(qualifiers = Finger.SCREEN)
    public void landlineSignsUpWithTheSmsCodeAndLogsIn() throws Exception {
        // Two domain languages are registered before the login asks for them, and the count of 2
        // checked at the end comes from these entries.
        server.domainLanguages.put("he", "Hebrew");
        server.domainLanguages.put("en", "English");
        Activity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(login instanceof PelephoneLoginActivity);
        idle(3);
        // the number form has no country or provider to pick: neither shows
        assertFalse(login.findViewById(R.id.country_selection_tv).isShown());
        assertFalse(login.findViewById(R.id.provider_selection_tv).isShown());

        type(login, R.id.paltel_number_et, "+41315550001");
        type(login, R.id.mobile_number_et, "+41795550001");
        type(login, R.id.mobile_pass_key_et, "1234");
        Finger.tap(login.findViewById(R.id.validate_btn));
        idle(3);
        // A code of 0 is expected to be refused, with the signup error text followed by " (6)".
        type(login, R.id.signup_et, "0");
        login.findViewById(R.id.signup_btn).performClick();
        assertEquals(login.getString(R.string.cmms_signup_error_msg) + " (6)", errorMessage());

        // pinFor is asked for the landline number, not the mobile one, so the landline is the
        // number being signed up.
        type(login, R.id.signup_et, server.pinFor("+41315550001"));
        login.findViewById(R.id.signup_btn).performClick();

        assertEquals("com.oblezo.android.pico.login.PicoStartTab", next(login).getClass().getName());
        // The new server user is user1, and its stored phone number is the landline.
        assertEquals("+41315550001", server.users.get("user1").phoneNumber);
        assertEquals("user1", LoginManager.getClrw().getAcc().getSc().getUn());

        // the domain's languages, asked for at the start, are the settings' language list
        Intent languages = SettingsRowsTest.openFromTheSettingsTab(R.string.settings_language);
        assertEquals(ChooseLanguageActivity.class.getName(), languages.getComponent().getClassName());
        Activity choose = Robolectric.buildActivity(ChooseLanguageActivity.class, languages).setup().get();
        assertEquals(2, ((ListView) choose.findViewById(R.id.languages_lv)).getAdapter().getCount());
    }

    @Test
    public void serverDownShowsTheConnectionError() throws Exception {
        server.stopAll();
        Activity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get());

        // With the server stopped before the Splash, the first request fails and the dialog shows
        // connection_error_message.
        assertEquals(login.getString(R.string.connection_error_message), errorMessage());
    }
}
