/*
 * Seeds the server with a signed-up account whose push token is registered, then adds one missed
 * call for user1. It then runs the launcher's splash and login screens and polls the main looper
 * until the missed-call broadcast shows up. That intent is handed straight to
 * MissedCallsIntentService so the call-log write happens on the test thread. Last, it waits for
 * the last-sync time to be stored and checks that a second sync sends no request.
 */
package com.oblezo.android.pico.gcm.MissedCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.c2dm.MissedCallsIntentService;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginTasks;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.preferences.Prefs2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Missed calls the CMMS server (stand-in, where the app's settings point) holds for the device are synced into the
 * call log once the user logged in from the launcher: the sync's broadcast reaches the service the app registered for
 * it. A second sync within the gap waits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSettingsResources.class)
public class MissedCallsTest {

    /**
     * One server per test, started in the test and stopped in tearDown so its ports are freed
     * before the next test.
     */
    private final CmmsServer server = new CmmsServer();

    @After
    public void tearDown() {
        server.stopAll();
    }

    /**
     * Scans every broadcast the application has sent so far, in order, and returns the first one
     * with the missed-call action. It returns null while none has been sent, which keeps the
     * polling loop going.
     */
    private static Intent missedCallBroadcast(Application app) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ixlator.android.cmpns.action.MISSED_CALL".equals(intent.getAction()))
                return intent;
        }
        return null;
    }

    @Test
    public void missedCallsOnTheServerLandInTheCallLogAfterTheLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The URLs the started server returns replace the cmms_urls setting, so this must run
        // before initCMMS and every CmmsApi call that follows.
        ShadowSettingsResources.set(R.array.cmms_urls, server.start(1));
        LoginTasks tasks = new LoginTasks();
        // an earlier run: signed up, the push token the system gave registered at the server
        BaseCmmsLoginActivity.initCMMS();
        CmmsApi.validateMobileNumber("+15550001", "a@example.org", "US", "en", false, "Android", "dev", "model", "en");
        // Signup needs the PIN the server issued for the number validated on the line before, so
        // the two calls must stay in this order.
        CmmsApi.signup(server.pinFor("+15550001"));
        Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
        FCMWrapper.getInstance().onNewToken("token-1");
        FCMWrapper.getInstance().updatePushToken(null);
        tasks.settle();
        // The missed call is added only after the earlier run has settled, so it is still on the
        // server when the relaunched app syncs.
        server.users.get("user1").missedCalls.add(new JSONObject().put("callId", "call-9").put("caller", "+15550004")
                .put("gmtTime", 1700000000000L).put("replaces", "replaced-9"));

        // the app starts again: the launcher's login screen logs the user in
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The login screen is built from the intent the splash screen started, just as the
        // launcher flow would build it.
        Robolectric.buildActivity(CMMSLoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        tasks.settle();
        // Polls at most 200 times with a 50 ms sleep, about 10 s in all, idling the main looper
        // each time so posted work can run. It stops as soon as the broadcast appears.
        for (int i = 0; i < 200 && missedCallBroadcast(app) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent broadcast = missedCallBroadcast(app);
        // Exactly one receiver must match the broadcast: the one the app registered for it.
        assertEquals(1, shadowOf(app).getReceiversForIntent(broadcast).size());

        // Calls onHandleWork directly instead of enqueueing the work, so the call log is written
        // before the query below.
        Robolectric.buildService(MissedCallsIntentService.class).create().get().onHandleWork(broadcast);
        List<CallEntry> calls = CallsTable.getInstance().getCallsByPhoneNumber("+15550004");
        assertEquals(1, calls.size());
        assertEquals(CallEntry.CallType.MISSED, calls.get(0).callType);

        // The sync time is written in the background; this waits up to 100 × 50 ms = 5 s for it to
        // become non-zero.
        for (int i = 0; i < 100 && Prefs2.getLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC) == 0; i++)
            Thread.sleep(50);
        // Takes the request count before the second sync; 300 ms later it must be unchanged,
        // because a sync inside the gap sends nothing.
        int requests = server.requestLines.size();
        MissedCalls.startSyncMissedCalls(app);
        Thread.sleep(300);
        assertEquals(requests, server.requestLines.size());
        assertTrue(Prefs2.getLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC) > 0);
    }
}
