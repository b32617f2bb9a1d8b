package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.LoginTasks;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Chain A from the launcher against the stand-in CMMS on 127.0.0.1: a new user gives the phone number, gets the
 * code by SMS, signs up and logs in; the login result becomes the SIP account and the main tabs open.
 */
@RunWith(RobolectricTestRunner.class)
public class CMMSLoginActivityTest {
    private final CmmsServer server = new CmmsServer();
    private String[] urls;
    private LoginTasks tasks;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        urls = server.start(1);
        tasks = new LoginTasks();
        // the token Firebase handed over (FCMWrapper.onNewToken)
        Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN_NEW, "fcm-token");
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
        CmmsApi.setUrls(urls);
        tasks.settle();
        return login;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newUserSignsUpWithTheSmsCodeAndReachesTheMainTabs() {
        CMMSLoginActivity login = start();
        login.findViewById(R.id.continue_btn).performClick();
        login.findViewById(R.id.upcdialog_btn2).performClick();

        ((EditText) login.findViewById(R.id.novocom_number_et)).setText("+972501234567");
        ((EditText) login.findViewById(R.id.mobile_number_et)).setText("0501234567");
        ((EditText) login.findViewById(R.id.paltel_email_et)).setText("a@example.com");
        ((EditText) login.findViewById(R.id.mobile_pass_key_et)).setText("key");
        login.findViewById(R.id.validate_btn).performClick();
        tasks.settle();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        ((EditText) login.findViewById(R.id.signup_et)).setText(server.pinFor("972501234567"));
        login.findViewById(R.id.signup_btn).performClick();
        tasks.settle();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PicoStartTab.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("fcm-token", server.users.get("user1").pushToken);
        assertEquals("user1", LoginManager.getSipParams().getSipUserName());
        assertTrue(MVPhoneCommands.isAccountSet());
        assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
        assertTrue(Prefs.isAppOpen());
    }
}
