/*
 * Checks which audio payload types reach the SDP of an outgoing INVITE. The result depends on the
 * CMS codec list for the active network, on entries the user disabled, and on codec settings saved
 * and read back after a reset. Each test saves a CodecManager state, marks a network active on the
 * shadow ConnectivityManager, then calls login() to point a SIP account at a local UDP socket.
 * offeredAudio() places a call and reads the m=audio line from the INVITE the socket receives.
 * CodecManager is a singleton shared across tests, which is why restart() clears it through
 * reflection.
 */
package com.oblezo.android.pico.codec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAccountConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The CMS codec lists per network, as the user enabled them, offered in the SDP of a call
 * after the login's SIP settings are applied; with no CMS codecs the app's stand-alone list.
 * The SIP proxy is a UDP socket on 127.0.0.1 that reads the INVITE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
public class CodecManagerTest {

    // Created in each test; tearDown passes it to logout, which closes it.
    private DatagramSocket proxy;

    @After
    public void tearDown() {
        logout(proxy);
    }

    // Hangs up and drops accounts before clearing the network, and only then closes the socket the
    // calls were sent to.
    public static void logout(DatagramSocket proxy) {
        MVPhoneCommands.hangupAll();
        MVPhoneCommands.clearAccounts();
        MVPhoneCommands.setNet(null, null, null, null);
        proxy.close();
    }

    // Builds a codec with the given name and payload type; every codec gets the same ptm of 20.
    private static BCodec codec(String cdc, int pt) {
        BCodec codec = new BCodec();
        codec.setCdc(cdc);
        codec.setPt(pt);
        codec.setPtm(20);
        return codec;
    }

    // Makes a connected network of the given type the active one; the codec list offered follows
    // this type.
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** the login's SIP settings applied (account at the proxy, codecs), as PhApp.init does */
    public static void login(BSimplifiedBasicClientConfiguration cc, DatagramSocket proxy) throws Exception {
        // The SIP account points at the local socket's port over UDP, so the INVITE lands where
        // offeredAudio reads.
        BSipConfiguration sc = new BSipConfiguration();
        sc.setSsa("127.0.0.1");
        sc.setSsp(proxy.getLocalPort());
        sc.setUn("alice");
        sc.setAn("alice");
        sc.setAp("secret");
        sc.setDn("127.0.0.1");
        sc.setSst(TransportType.UDP);
        BAccountConfiguration acc = new BAccountConfiguration();
        acc.setSc(sc);
        BConfigurationVisibility fv = new BConfigurationVisibility();
        fv.setUv(FieldVisibilityStatus.READ_ONLY);
        acc.setFv(fv);
        BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
        clrw.setAcc(acc);
        clrw.setCc(cc);
        // The login result is stored first, because initClrwSettings takes no argument and applies
        // the stored one.
        LoginManager.setClrw(clrw);
        // The engine is started and given a network before the settings are applied, and given the
        // same network again afterward.
        MVPhoneCommands.start(RuntimeEnvironment.getApplication());
        MVPhoneCommands.setNet(NetConfig.Type.WIFI, InetAddress.getByName("127.0.0.1"), null, null);
        LoginManager.initClrwSettings();
        MVPhoneCommands.setNet(NetConfig.Type.WIFI, InetAddress.getByName("127.0.0.1"), null, null);
    }

    /** @return the payload types of the audio line of the INVITE sent to the proxy */
    public static String offeredAudio(DatagramSocket proxy) throws Exception {
        // The call id is kept to match this call's INVITE among the packets the socket receives.
        String id = MVPhoneCommands.call("5551234", false);
        byte[] buffer = new byte[8192];
        // With a 5-second timeout, receive throws when no matching INVITE arrives, so a test fails
        // instead of hanging.
        proxy.setSoTimeout(5000);
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            proxy.receive(packet);
            String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            if (message.startsWith("INVITE") && message.contains(id)) { // not a retransmission of an earlier call's
                // The call is ended as soon as its INVITE is in hand; the parsing below only uses
                // the received text.
                MVPhoneCommands.hangup(id);
                // Takes the first line from m=audio onward. For example, "m=audio 4000 RTP/AVP 8 0
                // 101" drops its first three tokens (tag, port, profile) and returns "8 0 101".
                String line = message.substring(message.indexOf("m=audio")).split("\r\n")[0];
                return String.join(" ", Arrays.copyOfRange(line.split(" "), 3, line.split(" ").length));
            }
        }
    }

    @Test
    public void theEnabledCodecsOfTheNetworksListAreOffered() throws Exception {
        proxy = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();
        // The default list holds PCMU only, Wi-Fi holds PCMA, G722 and PCMU, and 3G is empty.
        cc.setCp(new ArrayList<BCodec>(Arrays.asList(codec("PCMU/8000", 0))));
        cc.setCpWifi(new ArrayList<BCodec>(Arrays.asList(codec("PCMA/8000", 8), codec("G722/8000", 9), codec("PCMU/8000", 0))));
        cc.setCp3G(new ArrayList<BCodec>());
        LoginManager.setClrw(new BCombinedLoginResultWrapper());
        LoginManager.getClrw().setCc(cc);
        // Index 1 of the Wi-Fi list is G722; disabling it and saving makes it drop from the offer.
        CodecManager.getInstance().codecsWifi.get(1).setEnable(false);
        CodecManager.getInstance().saveCodecs();

        network(ConnectivityManager.TYPE_WIFI);
        login(cc, proxy);
        // On Wi-Fi, G722 is missing, so PCMA (8) and PCMU (0) come before 101.
        assertEquals("8 0 101", offeredAudio(proxy));

        network(ConnectivityManager.TYPE_MOBILE);
        // Re-applies the codecs for the network now active without a new login.
        MVPhoneCommands.setCodecsForCms();
        // On mobile, with its own list empty, only payload type 0 comes before 101.
        assertEquals("0 101", offeredAudio(proxy));
    }

    /** a new process: the codec settings are read again from the saved preference */
    private static void restart() throws Exception {
        // Clearing the static instance makes the next getInstance() build a new manager from the
        // saved preference.
        Field instance = CodecManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** after a restart the saved codecs come back with their fmtp parameters (commas in them, or none) and states */
    @Test
    public void theSavedCodecsComeBackWithTheirParametersAfterARestart() throws Exception {
        proxy = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        restart(); // nothing kept from an earlier test's codecs
        BCodec amr = codec("AMR/8000", 96);
        // A parameter with commas in it and an empty one, so the save and load must keep both
        // intact.
        amr.setPr("mode-set=0,2,5");
        BCodec g722 = codec("G722/8000", 9);
        g722.setPr("");
        BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();
        cc.setCp(new ArrayList<BCodec>());
        cc.setCpWifi(new ArrayList<BCodec>(Arrays.asList(amr, g722, codec("PCMU/8000", 0))));
        cc.setCp3G(new ArrayList<BCodec>());
        LoginManager.setClrw(new BCombinedLoginResultWrapper());
        LoginManager.getClrw().setCc(cc);
        // Index 1 is G722 here as well; it is disabled and saved before the reset.
        CodecManager.getInstance().codecsWifi.get(1).setEnable(false);
        CodecManager.getInstance().saveCodecs();

        // Reset again so the login below reads only what was saved.
        restart();
        network(ConnectivityManager.TYPE_WIFI);
        login(cc, proxy);
        // AMR (96) and PCMU (0) are offered; G722 stays disabled after the reload.
        assertEquals("96 0 101", offeredAudio(proxy));
        // Index 0 is AMR; its parameter comes back whole, commas included.
        assertEquals("mode-set=0,2,5", CodecManager.getInstance().getCodecsWifi().get(0).getPr());
    }
}
