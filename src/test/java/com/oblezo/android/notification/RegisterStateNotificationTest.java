package com.oblezo.android.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.pico.R;
import com.oblezo.sip.peer.Sipp;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.util.SipConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

/** The status bar shows the SIP registration state as it changes: registered (green), then unregistered (red). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
public class RegisterStateNotificationTest {

    // Reads notification 171 from Robolectric's shadow notification manager. It stays null until
    // the app posts it.
    private static Notification registerState(Application app) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(171);
    }

    @Test
    public void theRegisterStateFollowsTheRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the stored SIP configuration so this run starts with no saved account.
        SipConfiguration.clear();
        MVPhoneCommands.start(app);
        MVPhoneCommands.setNet(NetConfig.Type.WIFI, InetAddress.getByName("127.0.0.1"), null, null);
        Sipp sipp = new Sipp("register_401.xml", null, false);
        try {
            MVPhoneCommands.updateAccount("alice", "alice", "secret", "Alice", "127.0.0.1", Transport.UDP, "127.0.0.1", sipp.port);
            MVPhoneCommands.login();
            // Up to 150 rounds of 100 ms, about 15 s. Each round runs the pending main-looper
            // tasks and stops as soon as the notification exists.
            for (int i = 0; i < 150 && registerState(app) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals(R.drawable.indicator_green, registerState(app).getSmallIcon().getResId());
            assertEquals(0, sipp.waitFor());

            // Marks the phone unregistered and reports the change. Idling the main looper lets the
            // posted update run before the icon is read.
            MVPhoneCommands.setRegisteredState(false);
            MVPhoneCommands.loginStateChanged(0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.indicator_red, registerState(app).getSmallIcon().getResId());
        } finally {
            sipp.stop();
            MVPhoneCommands.clearAccounts();
            MVPhoneCommands.setNet(null, null, null, null);
            AudioEngineConnection.stop();
        }
    }
}
