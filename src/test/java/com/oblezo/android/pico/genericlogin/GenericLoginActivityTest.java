/*
 * setUp registers alice at the CmsRestServer, starts it and records its URL in a settings map. It
 * then gives AndroidAdapter a ContextWrapper whose resources answer getString from that map first,
 * so app code reading settings through that context sees the GENERIC branding. It also clears
 * static login state left by earlier tests. start() goes from the splash screen to
 * GenericLoginActivity, and logIn() fills in and submits the form; both call tasks.settle()
 * afterwards. One test logs in against a Sipp registrar and then simulates a restart; the other
 * checks the error dialogs for an unreachable server and a wrong password.
 */
package com.oblezo.android.pico.genericlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.EditText;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PhoneScreensTest;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.LoginTasks;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.sip.peer.Sipp;
import com.oblezo.ws.standin.CmsRestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Chain B from the launcher: the user and password branding (GENERIC, CMS over REST) against the stand-in CMS on
 * 127.0.0.1. The branding's settings are set as the app reads them, through its context.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericLoginActivityTest {
    private final CmsRestServer server = new CmsRestServer();
    /**
     * Keyed by resource id and read only through getString(int); any other resource lookup uses
     * the real resources.
     */
    private final Map<Integer, String> settings = new HashMap<Integer, String>();
    private LoginTasks tasks;

    @Before
    public void setUp() throws Exception {
        server.addUser("alice", "secret", "127.0.0.1", "+15550001");
        serverUp();
        settings.put(R.string.login_branding_type, "GENERIC");
        settings.put(R.string.cmms_enable, "0");
        settings.put(R.string.cms_version, "7");
        final Application app = RuntimeEnvironment.getApplication();
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                // Ids that are not in the map fall back to the app's real strings.
                return settings.containsKey(id) ? settings.get(id) : super.getString(id);
            }
        };
        AndroidAdapter.init(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself means code that asks for the application context
                // still gets the overriding resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        }, true);
        tasks = new LoginTasks();
        // a new process: nothing kept from an earlier test's login
        LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
        PhApp.appInit = false;
        // Uses reflection to set LoginHandler's private static instance field to null, so no
        // handler object from an earlier test stays in it.
        Field handler = LoginHandler.class.getDeclaredField("instance");
        handler.setAccessible(true);
        handler.set(null, null);
    }

    /**
     * server.start() returns the port. The CMS and token-service settings both get the same URL,
     * and calling this again after stop() points them at the new port.
     */
    private void serverUp() throws Exception {
        String url = "http://127.0.0.1:" + server.start();
        settings.put(R.string.cms, url);
        settings.put(R.string.token_service, url);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the login screen from the intent the splash screen started; the cast fails if the
     * splash screen started any other screen.
     */
    private GenericLoginActivity start() {
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        GenericLoginActivity login = (GenericLoginActivity) Robolectric.buildActivity(GenericLoginActivity.class, next).setup().get();
        tasks.settle();
        return login;
    }

    private void logIn(GenericLoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_user_et)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        tasks.settle();
    }

    @Test
    public void userAndPasswordLoginReachesTheMainTabsAndTheSavedLoginStartsAgainWithoutTheCmms() throws Exception {
        // One free port is both the registrar's port and the server's sipPort field. The registrar
        // runs the register_401.xml scenario, and waitFor() must return 0.
        Sipp registrar = new Sipp("register_401.xml", null, false, server.sipPort = Sipp.freePort());
        try {
            GenericLoginActivity login = start();
            logIn(login, "alice", "secret");
            // The second button of the dialog shown after login must be clicked before the next
            // activity is checked.
            login.findViewById(R.id.upcdialog_btn2).performClick();
            tasks.settle();

            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(PicoStartTab.class.getName(), next.getComponent().getClassName());
            assertEquals("uid-alice", server.accounts.get("alice").uid);
            assertEquals("+15550001", LoginManager.getSipParams().getSipUserName());
            assertEquals("alice", LoginManager.getSipParams().getSipUserId());
            // Waits until the phone is registered, then requires the registrar process to exit
            // with code 0.
            PhoneScreensTest.waitFor(MVPhoneCommands::isRegistered);
            assertEquals(0, registrar.waitFor());

            // the process ended; the app started again from the launcher: no CMMS re-login, the phone registers
            registrar = new Sipp("register_401.xml", null, false, server.sipPort);
            // Clears accounts, the clrw object and appInit as a process restart would, while the
            // saved login stays in place.
            MVPhoneCommands.clearAccounts();
            LoginManager.setClrw(null);
            PhApp.appInit = false;
            next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
            assertEquals(PicoStartTab.class.getName(), next.getComponent().getClassName());
            PhoneScreensTest.waitFor(MVPhoneCommands::isRegistered);
            assertEquals(0, registrar.waitFor());
            assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
        } finally {
            // Stops whichever registrar the variable holds at that point: the second one if the
            // restart part was reached.
            registrar.stop();
        }
    }

    @Test
    public void serverDownThenAWrongPasswordAreRefusedWithTheScreensErrors() throws Exception {
        // With the server stopped before the first screen opens, the first request fails and the
        // connection-error dialog appears.
        server.stop();
        GenericLoginActivity login = start();
        assertEquals(login.getString(R.string.first_login_connection_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The server comes back on a new port, and the dialog's positive button retries; requests
        // > 0 shows that the retry reached it.
        serverUp();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tasks.settle();
        assertTrue(server.requests > 0);

        logIn(login, "alice", "wrong");
        // Compared with startsWith, so the message may carry text after the wrong-user-or-password
        // string.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(login.getString(R.string.login_wrong_user_or_password)));
        // A refused login must not start any other screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
