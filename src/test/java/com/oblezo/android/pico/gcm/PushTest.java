/*
 * Each test builds a RemoteMessage from key/value pairs, passes it to FCMWrapper.onMessageReceived
 * and idles the main looper. It then checks the side effects: an HTTP ack, the stored push-call
 * parameters, the shadow NotificationManager, CallsTable rows and the badge broadcast. Messages
 * come in two shapes: flat data for a missed call, or one PushHandler.MESSAGE_KEY entry holding a
 * JSON notification with a name/value attribute list. setUp signs a number up at the CmmsServer
 * before it builds FCMWrapper. tearDown stops the server and clears the phone accounts and the
 * audio connection a pushed call may have set up.
 */
package com.oblezo.android.pico.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.pico.c2dm.PushHandler;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.preferences.Prefs;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Push messages as the messaging host hands them to FCMWrapper, handled by their type: a pushed call (acknowledged,
 * offered in the status bar), a missed call (into the call log, with the launcher badge), a commercial message and a
 * chat message (status bar); a message without a type is ignored. (A new push token reaches the CMMS server when the
 * main screen opens: CMMSLoginActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
public class PushTest {

    private final CmmsServer server = new CmmsServer();
    private Application app;
    private FCMWrapper fcm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String[] urls = server.start(1);
        // CmmsApi must be initialised with the server's URLs before the validate and signup calls
        // below can reach it.
        CmmsApi.init(app, urls, "client", "en_US", 1, 1, 34, "vendor", "model", "udid", true, "1", true, "dev");
        CmmsApi.validateMobileNumber("+15550001", "a@example.org", "US", "en", false, "Android", "dev", "model", "en");
        CmmsApi.signup(server.pinFor("+15550001"));
        // FCMWrapper is built as a Robolectric service so it has an Android context. The same
        // instance receives every push in a test.
        fcm = Robolectric.buildService(FCMWrapper.class).create().get();
    }

    @After
    public void tearDown() {
        server.stopAll();
        // Both calls are static, so without them a pushed call's accounts or audio connection
        // would still be there in the next test.
        MVPhoneCommands.clearAccounts();
        AudioEngineConnection.stop();
    }

    // Takes alternating keys and values; an odd count throws at data[i + 1]. For example,
    // push("callId", "call-2", "f", "+15550003") adds callId→call-2 and f→+15550003. Idling
    // afterwards runs what the handler posted to the main looper before the caller asserts.
    private void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        fcm.onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Wraps name/value pairs into the notification JSON. For example, pushCmpns("body", "hi")
    // sends {"type":"notification","messageId":"m1","attributes":[{"name":"body","value":"hi"}]}
    // under MESSAGE_KEY. The messageId is always m1.
    private void pushCmpns(String... attributes) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < attributes.length; i += 2) {
            list.put(new JSONObject().put("name", attributes[i]).put("value", attributes[i + 1]));
        }
        push(PushHandler.MESSAGE_KEY, new JSONObject().put("type", "notification").put("messageId", "m1")
                .put("attributes", list).toString());
    }

    // Returns every notification posted so far in this test, so counts add up across pushes: 1,
    // then 2 in the last test.
    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // Tries up to 200 × 50 ms, idling the main looper each round. If the condition is still false
    // after that, the final assertTrue fails the test.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aPushedCallIsAcknowledgedAndOfferedInTheStatusBar() throws Exception {
        // The HttpServer handler thread adds to this list while the test thread reads it, so it
        // needs a thread-safe list.
        List<String> acks = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is then passed to the push as
        // push.ack.port.
        HttpServer ackHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ackHost.createContext("/", ex -> {
            acks.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            // A length of -1 sends 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        ackHost.start();
        try {
            // The push.ack.ip, port and protocol attributes point at ackHost, so the app's
            // acknowledgement request lands in acks.
            pushCmpns("messageType", "c.a.n.i.c", "callId", "call-1", "callerId", "+15550002", "localTag", "lt",
                    "remoteTag", "rt", "MvpnsSipHost", "127.0.0.1", "MvpnsSipPort", "5060", "SswTransportType", "UDP",
                    "push.ack.ip", "127.0.0.1", "push.ack.port", String.valueOf(ackHost.getAddress().getPort()),
                    "push.ack.protocol", "http");
            waitFor(() -> !acks.isEmpty());
        } finally {
            // Stopping in finally frees the port even when waitFor fails.
            ackHost.stop(0);
        }
        assertEquals("POST /push/ack?callID=call-1", acks.get(0));
        assertEquals("call-1", Prefs.getPushModeCallParams().getCallId());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(184));
    }

    @Test
    public void aMissedCallPushGoesToTheCallLogWithTheBadge() throws Exception {
        // A missed call arrives as flat data fields, not wrapped under MESSAGE_KEY.
        push("callId", "call-2", "callTime_millis", "1700000000000", "f", "+15550003",
                "com.ixlator.cmpns.replaces.callid", "replaced-2");
        List<CallEntry> missed = CallsTable.getInstance().getCallsByPhoneNumber("+15550003");
        assertEquals(1, missed.size());
        assertEquals(CallEntry.CallType.MISSED, missed.get(0).callType);
        assertEquals(1, shown().size());
        // The last broadcast sent must be the badge update, with count 1 for the one missed call.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(BadgeManager.ACTION_BADGE_COUNT_UPDATE, badge.getAction());
        assertEquals(1, badge.getIntExtra("badge_count", 0));
    }

    /** two missed calls from one number, neither replacing an earlier call, are both in the call log */
    @Test
    public void twoMissedCallsThatReplaceNothingAreBothLogged() throws Exception {
        push("callId", "call-3", "callTime_millis", "1700000000000", "f", "+15550004",
                "com.ixlator.cmpns.replaces.callid", "");
        push("callId", "call-4", "callTime_millis", "1700000060000", "f", "+15550004",
                "com.ixlator.cmpns.replaces.callid", "");
        assertEquals(2, CallsTable.getInstance().getCallsByPhoneNumber("+15550004").size());
    }

    @Test
    public void commercialAndChatPushesShowAndOneWithoutATypeIsIgnored() throws Exception {
        // Without a messageType attribute, nothing may be posted.
        pushCmpns("header", "no type", "body", "ignored");
        assertTrue(shown().isEmpty());

        pushCmpns("messageType", "c.a.n.c", "header", "Offer", "body", "Ten minutes free", "url", "http://127.0.0.1/offer");
        assertEquals(1, shown().size());
        assertEquals("Offer", shown().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Writes this flag into the "prefs" shared preferences before the chat push; the test then
        // expects that push to add a second notification.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_application_on_mode_change", true).commit();
        pushCmpns("messageType", "c.a.n.i.m", "jid", "bob@127.0.0.1", "body", "hi there");
        assertEquals(2, shown().size());
    }
}
