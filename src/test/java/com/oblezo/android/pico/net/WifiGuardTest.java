/*
 * Blocks a Wi-Fi network whose SIP registrar never answers, then checks how the block ends and how
 * it survives a restart. blockedHotspot enables Wi-Fi management with a block duration of 2 in the
 * login result and fakes a Wi-Fi connection to the named hotspot. It starts the phone with an
 * account whose registrar is a bound UDP socket that never replies, and polls until an alarm for
 * NetworkBlackListReceiver appears. The tests check that the network is disabled, that firing the
 * alarm re-enables it and empties the guard's list, and that after the singleton is cleared the
 * blocked entry is read back with its quoted SSID.
 */
package com.oblezo.android.pico.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;

/**
 * A hotspot whose network gets no answer from the registrar is taken out of use, and the block alarm
 * (NetworkBlackListReceiver) gives it back after the server's block duration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
public class WifiGuardTest {

    // Scans every scheduled alarm for one whose PendingIntent's saved intent targets
    // NetworkBlackListReceiver, and returns null when none is scheduled; the wait loop uses that
    // null as its not-yet condition.
    private static ShadowAlarmManager.ScheduledAlarm blockAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (NetworkBlackListReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        }
        return null;
    }

    /** a new process: the guard reads its blocked networks again from the settings */
    private static void restart() throws Exception {
        // The static field named instance is cleared by reflection, so the guard the tests get
        // next has only the saved settings to go on.
        Field instance = WifiManagmentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Wi-Fi joined at the hotspot ssid, whose network gets no answer from the registrar: @return its network id, once blocked */
    private static int blockedHotspot(String ssid) throws Exception {
        // Clearing the guard first keeps state from an earlier test out of this one.
        restart();
        Application app = RuntimeEnvironment.getApplication();
        BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
        // The block duration attribute is 2, and the first test expects it as an alarm 2 * 60 *
        // 1000 = 120000 ms ahead.
        clrw.setDa(new HashSet<BClientAttribute>(Arrays.asList(new BClientAttribute("wifi.managment.enabled", "true"),
                new BClientAttribute("wifi.managment.block.duration", "2"))));
        LoginManager.setClrw(clrw);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration hotspot = new WifiConfiguration();
        // The configuration stores the SSID in double quotes while the connection info takes the
        // bare name; the restart test reads the quoted form back.
        hotspot.SSID = "\"" + ssid + "\"";
        int networkId = wifi.addNetwork(hotspot);
        // enableNetwork(networkId, false) leaves the other networks alone, so a disabled state
        // later can only come from the guard.
        wifi.enableNetwork(networkId, false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        // The shadow WifiManager now reports a connection to this network id, the id the
        // assertions check.
        shadowOf(wifi).setConnectionInfo(info);

        // Small SIP client timings are set before MVPhoneCommands.start, so the unanswered
        // REGISTER runs out within the wait below.
        SipConfiguration.clear();
        SipConfiguration.setClientFirstRetransmission(100);
        SipConfiguration.setClientMaxRetransmission(200);
        SipConfiguration.setClientResponseTimeout(1000);
        MVPhoneCommands.start(app);
        MVPhoneCommands.setNet(NetConfig.Type.WIFI, InetAddress.getByName("127.0.0.1"), null, null);
        // The socket is bound but never read, so the registrar address exists yet gives no answer;
        // try-with-resources closes it after the wait.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            MVPhoneCommands.updateAccount("alice", "alice", "secret", "Alice", "127.0.0.1", Transport.UDP, "127.0.0.1",
                    silent.getLocalPort());
            MVPhoneCommands.login();
            // Waits at most 300 rounds of an idle plus a 100 ms sleep, about 30 seconds, for the
            // block alarm; if none appears, the loop ends and the callers' assertions fail.
            for (int i = 0; i < 300 && blockAlarm(alarms) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        } finally {
            // The account, the network and the audio engine are torn down even on failure, so the
            // next call starts the phone afresh.
            MVPhoneCommands.clearAccounts();
            MVPhoneCommands.setNet(null, null, null, null);
            AudioEngineConnection.stop();
        }
        return networkId;
    }

    @Test
    public void aHotspotWithoutAnSipAnswerIsBlockedUntilItsAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        int networkId = blockedHotspot("hotspot");
        assertFalse(shadowOf(wifi).isNetworkEnabled(networkId));

        ShadowAlarmManager.ScheduledAlarm alarm = blockAlarm(alarms);
        // The trigger is expected 120000 ms from now with a 5000 ms tolerance, since time passed
        // between scheduling and this check.
        assertEquals(2 * 60 * 1000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 5000);
        // Sending the alarm's PendingIntent delivers the broadcast, and idling the main looper
        // runs the receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(wifi).isNetworkEnabled(networkId));
        assertTrue(WifiManagmentManager.getInstance().networks.isEmpty());
    }

    /** a hotspot blocked under a name with '&' is still held blocked when the app starts again */
    @Test
    public void aBlockedHotspotNamedWithAnAmpersandStaysBlockedAfterARestart() throws Exception {
        // The second restart drops the guard in memory, so what getInstance shows comes from what
        // was saved when the network was blocked.
        int networkId = blockedHotspot("Tom&Jerry");
        restart();
        WifiManagmentItem blocked = WifiManagmentManager.getInstance().networks.get(0);
        assertEquals(networkId, blocked.getNetworkId());
        // The SSID keeps its quotes and the ampersand through the save and the reload.
        assertEquals("\"Tom&Jerry\"", blocked.getSsid());
    }
}
