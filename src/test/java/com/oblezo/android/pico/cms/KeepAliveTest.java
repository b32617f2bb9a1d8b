package com.oblezo.android.pico.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.pico.cmms.CmmsKeepAlive;
import com.oblezo.android.pico.cmms.CmmsKeepAliveAlarm;
import com.oblezo.android.pico.cmms.CmmsKeepAliveIntentService;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.manager.HessianTestRunner;
import com.oblezo.ws.standin.CmsRestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;

/**
 * The keep-alives the login starts: the CMS one on its timer acts on the server's command (sign-off: the app closed
 * and restarted), the CMMS one on its repeating alarm offers the update the server announces in the status bar.
 */
@RunWith(HessianTestRunner.class)
public class KeepAliveTest {

    @Test
    public void cmsKeepAliveSignsOffOnTheServersCommand() throws Exception {
        CmsRestServer server = new CmsRestServer();
        String url = "http://127.0.0.1:" + server.start();
        try {
            server.addUser("alice", "secret", "dom", "+15550001");
            // Follows a login: version and endpoints first, then a token, then the user's
            // authentication, before any keep-alive runs.
            CmsWrapper.setCMSVersion(CMSVersion.version6);
            CmsWrapper.init(url, url, RuntimeEnvironment.getApplication(), "1", new ArrayList<String>(), false);
            CmsWrapper.setUseBase64Headers(false);
            CmsWrapper.getToken();
            CmsWrapper.firstAuthenticate("alice", "secret", "dom");
            server.accounts.get("alice").pendingMessages.add("SIGN_OFF");
            // Marked open so the assertion below can see the sign-off flip it to closed.
            Prefs.setAppOpen(true);

            // The new object is not kept; the test reaches it through getInstance().
            new CmsKeepAlive(1, CmsKeepAliveManager.keepAliveResult);
            CmsKeepAlive.getInstance().startTimer();
            // Polls at most 100 times every 50 ms, about 5 seconds, and leaves early once restart
            // mode is set.
            for (int i = 0; i < 100 && !Prefs.getRestartMode(); i++)
                Thread.sleep(50);
            // Stopped whether or not the flag arrived, so the timer does not outlive the test.
            CmsKeepAlive.getInstance().stopTimer();
            assertTrue(Prefs.getRestartMode());
            assertFalse(Prefs.isAppOpen());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cmmsKeepAliveAlarmOffersTheAnnouncedUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CmmsServer server = new CmmsServer();
        try {
            CmmsApi.init(app, server.start(1), "client", "en_US", 1, 1, 34, "vendor", "model", "udid", true, "1", true, "dev");
            CmmsApi.validateMobileNumber("+15550001", "a@example.org", "US", "en", false, "Android", "dev", "model", "en");
            CmmsApi.signup(server.pinFor("+15550001"));

            new CmmsKeepAlive(15, CmmsKeepAliveManager.keepAliveResult);
            CmmsKeepAlive.getInstance().startTimer();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // The 15 given to the constructor becomes a repeat interval of 15 * 60 * 1000 = 900000
            // ms.
            assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(CmmsKeepAliveAlarm.class.getName(), fired.getComponent().getClassName());
            // The receiver must be declared in the manifest for the alarm's broadcast to reach it.
            assertNotNull(app.getPackageManager().getReceiverInfo(fired.getComponent(), 0));
            // send() only posts the broadcast; idling the main looper delivers it.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();

            // The work is handed to the service directly with the alarm's intent, so its result
            // can be checked synchronously.
            Robolectric.buildService(CmmsKeepAliveIntentService.class).create().get().onHandleWork(fired);
            Notification update = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(181);
            assertNotNull(update);
            // The last recorded request line proves the service contacted the server's keep-alive
            // endpoint.
            assertTrue(server.requestLines.get(server.requestLines.size() - 1).endsWith("/keepalive"));
        } finally {
            server.stopAll();
        }
    }
}
