package com.oblezo.android.pico;

import static com.oblezo.android.pico.PhoneScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.sip.peer.Sipp;
import com.oblezo.sip.stack.transport.Transport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

/**
 * The call screen of a call answered by SIPp on 127.0.0.1, on a phone's screen, turns video on with a tap on its
 * start button beside the audio call's controls (the re-INVITE with video, which SIPp checks, answered with video,
 * camera and remote stream shown in their views); the next call, an audio call, opens in the audio layout; its send
 * button turns video off (the video m-line with port 0), and a refused re-INVITE leaves it off. The video engine is
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Finger.SCREEN, instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
public class VideoCallScreenTest {

    private Sipp sipp;

    @After
    public void tearDown() {
        MVPhoneCommands.hangupAll();
        MVPhoneCommands.clearAccounts();
        MVPhoneCommands.setNet(null, null, null, null);
        AudioEngineConnection.stop();
        sipp.stop();
    }

    private static View rendered(View screen, int layout, String side) {
        return ((ViewGroup) screen.findViewById(layout)).findViewWithTag(side);
    }

    /** a call to SIPp on 127.0.0.1 as the app places it, and its connected screen */
    private ActivityController<ConnectedActivity> callScreen(String scenario) throws Exception {
        sipp = new Sipp(scenario, null, false);
        MVPhoneCommands.updateAccount("alice", "alice", "secret", "Alice", "127.0.0.1", Transport.UDP, "127.0.0.1", sipp.port);
        String id = MVPhoneCommands.call("5551234", false);
        waitFor(() -> MVPhoneCommands.getSession(id) != null && MVPhoneCommands.getSession(id).state == MVPhoneCommands.Session.State.CONNECTED);
        return Robolectric.buildActivity(ConnectedActivity.class).setup();
    }

    @Test
    public void videoTurnedOnAndOffAndRefusedPerCall() throws Exception {
        // the first screen of a run loads the app's resources: done before SIPp's clock runs
        Robolectric.buildActivity(ConnectedActivity.class).setup().destroy();
        Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.TRUE);
        MVPhoneCommands.start(RuntimeEnvironment.getApplication());
        MVPhoneCommands.setNet(NetConfig.Type.WIFI, InetAddress.getByName("127.0.0.1"), null, null);
        ActivityController<ConnectedActivity> first = callScreen("uas_reinvite.xml");
        View screen = first.get().getWindow().getDecorView();
        assertEquals(View.GONE, screen.findViewById(R.id.video_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearlayout_call_list).getVisibility());

        Finger.tap(screen.findViewById(R.id.start_video_iv));
        waitFor(() -> rendered(screen, R.id.local_video_layout, "local") != null);
        assertEquals(VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED, VideoBaseActivity.videoStateByUser);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearlayout_call_list).getVisibility());
        assertNotNull(rendered(screen, R.id.remote_video_layout, "remote"));
        // hung up with video on
        Finger.tap(screen.findViewById(R.id.call_end));
        assertEquals(0, sipp.waitFor());
        first.destroy();

        // the next call is an audio call: the audio layout
        View next = callScreen("uas_video_off.xml").get().getWindow().getDecorView();
        assertEquals(View.GONE, next.findViewById(R.id.video_layout).getVisibility());
        Finger.tap(next.findViewById(R.id.start_video_iv));
        waitFor(() -> rendered(next, R.id.local_video_layout, "local") != null);
        Finger.tap(next.findViewById(R.id.stop_send_video_Button));
        assertEquals(VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_DISABLED, VideoBaseActivity.videoStateByUser);
        assertNull(rendered(next, R.id.local_video_layout, "local"));
        // the re-INVITE's video m-line with port 0 (SIPp checks it) answered so: the audio layout
        waitFor(() -> !VideoEngine.isVideoStarted());
        assertEquals(View.GONE, next.findViewById(R.id.video_layout).getVisibility());

        // video asked for again (the re-INVITE SIPp's scenario waits for) and refused (488): the screen says video off
        Finger.tap(next.findViewById(R.id.start_video_iv));
        waitFor(() -> VideoBaseActivity.videoStateByUser == VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_DISABLED);
        assertEquals(View.GONE, next.findViewById(R.id.video_layout).getVisibility());
        Finger.tap(next.findViewById(R.id.call_end));
        assertEquals(0, sipp.waitFor());
    }
}
