package com.oblezo.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.oblezo.android.pico.LoginScreens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.peerless.PeerlessLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The process started without a screen (PhApp, then the start-up work of SipPhoneService) goes on with the saved
 * login: after a crash the phone comes up again with the stored login result; a restart with silent login logs in
 * again at the stand-in CMMS on 127.0.0.1 (Peerless, by IMEI), and a failed one opens the login screen with the error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media",
        shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class, ShadowSettingsResources.class})
public class SipPhoneServiceTest {
    private static final String IMEI = "356938035643809";
    private final CmmsServer server = new CmmsServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // JobIntentService keeps the job scheduler of the first test's application in a static map
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        PhApp.appInit = false;
        LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, IMEI);
        ShadowSettingsResources.set(R.string.login_branding_type, "PEERLESS");
        ShadowSettingsResources.set(R.array.cmms_urls, server.start(1));
        server.addUser("+15550001", IMEI).devices.add(app.getString(R.string.desktop_name));
        // the earlier session: logged in at the CMMS by the IMEI, its login result stored
        BaseCmmsLoginActivity.initCMMS();
        CmmsApi.getUserCredentials(IMEI);
        new OfflineMode(null).saveClrw(CMMSClrwParser.parse(CmmsApi.login()));
    }

    @After
    public void tearDown() {
        server.stopAll();
    }

    /** The process starts again: PhApp hands the start-up work to the job scheduler, which runs it. */
    private void startProcess() {
        ((PhApp) app).onCreate();
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(SipPhoneService.JOB_ID);
        assertNotNull("start-up work enqueued", job);
        Robolectric.buildService(SipPhoneService.class).create().get().onHandleWork(new Intent());
    }

    @Test
    public void afterACrashThePhoneComesUpWithTheSavedLogin() throws Exception {
        Prefs.setAppOpen(true);
        // a new process: the CMMS client holds no account yet
        for (String name : new String[] {"userName", "password"}) {
            java.lang.reflect.Field field = CmmsApi.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }

        startProcess();

        assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
        assertTrue(PhApp.appInit);
        assertTrue(MVPhoneCommands.isAccountSet());
        assertEquals("user1", LoginManager.getSipParams().getSipUserName());
        assertEquals("content sharing's account", "user1", CmmsApi.getUserName());
        assertNotNull("watchdog armed", shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void restartWithSilentLoginLogsInAgainOrOpensTheLoginScreenWithTheError() throws Exception {
        PicoUtils.restartApplication(true, false);

        startProcess();
        idle(3);
        // the silent login marks the state CRUSHED and hands on to the start-up work again
        assertEquals(LoginManager.AppLoginState.CRUSHED, LoginManager.getAppState());
        assertNotNull(shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(SipPhoneService.JOB_ID));
        Robolectric.buildService(SipPhoneService.class).create().get().onHandleWork(new Intent());
        assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
        assertTrue(MVPhoneCommands.isAccountSet());

        server.stopAll();
        PhApp.appInit = false;
        LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
        PicoUtils.restartApplication(true, false);
        startProcess();
        idle(3);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(PeerlessLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(-1, login.getIntExtra("ERROR", 0));
        assertEquals(LoginManager.AppLoginState.CLOSED, LoginManager.getAppState());
    }
}
