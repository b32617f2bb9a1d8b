/*
 * Drives an emergency number from the dial pad after a login whose data turns on emergency calls
 * over VoIP. A Sipp process on a free local port plays the SIP scenarios, and PlayServices feeds
 * the device location. Screens are followed through the intents the app starts: the next helper
 * waits for a given activity or action, and Robolectric then builds that activity from the intent.
 * The single test runs three steps in order. First a call before any location, then a call with a
 * location that is answered and hung up, then a call the far end refuses. Each step depends on the
 * state the previous one left.
 */
package com.oblezo.android.pico.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.oblezo.android.pico.PhoneScreensTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PhoneScreensTest;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.location.standin.PlayServices;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.network.ShadowNetworkUtils;
import com.oblezo.sip.peer.Sipp;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Emergency calls from the dial pad after a login that enables them over VoIP, against SIPp on 127.0.0.1 and the
 * device's Play services (the stand-in): without a fix the number goes to the phone's dialer; with one the INVITE
 * carries the fix as PIDF-LO (uas_emergency.xml checks it); a call that fails is made again by the phone's dialer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ixlator.android.media", "com.oblezo.mvutil.network"}, shadows = {ShadowAudioEngineAC.class,
        ShadowAudioIF.class, ShadowNetworkUtils.class, PlayServices.ShadowSignatureVerifier.class})
public class EmergencyVoipManagerTest {

    // Every intent the test follows is read from this application's shadow.
    private final Application app = RuntimeEnvironment.getApplication();
    // Replaced whenever a new scenario is needed on the same port; tearDown stops whichever one is
    // current.
    private Sipp sipp;

    // Clears calls, accounts, network state and the audio engine, because MVPhoneCommands and
    // AudioEngineConnection are static and would otherwise carry over into the next test.
    @After
    public void tearDown() {
        MVPhoneCommands.hangupAll();
        MVPhoneCommands.clearAccounts();
        MVPhoneCommands.setNet(null, null, null, null);
        AudioEngineConnection.stop();
        if (sipp != null)
            sipp.stop();
    }

    // Polls the started intents until one names the given activity class, or, for an intent
    // without a component, the given action. getNextStartedActivity consumes each intent it
    // returns, so intents that do not match are dropped while waiting. The one-element array lets
    // the lambda hand back the intent it found.
    private Intent next(String screenOrAction) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && screenOrAction.equals(
                started[0].getComponent() != null ? started[0].getComponent().getClassName() : started[0].getAction()));
        return started[0];
    }

    /** the login's result: the SIP account at SIPp, emergency calls over VoIP on; registered, on the main tabs */
    private Activity loggedIn() throws Exception {
        // The same port is used first for registration and then for the call scenarios, since the
        // login result points the SIP account at it.
        int port = Sipp.freePort();
        sipp = new Sipp("register_401.xml", null, false, port);
        BCombinedLoginResultWrapper clrw = PhoneScreensTest.loginResult(port, null);
        // These two client attributes switch emergency VoIP calling on and set its interval to 60.
        clrw.setDa(new HashSet<BClientAttribute>(Arrays.asList(
                new BClientAttribute(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_ENABLED.getKey(), "true"),
                new BClientAttribute(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_INTERVAL.getKey(), "60"))));
        LoginManager.setClrw(clrw);
        BaseCmmsLoginActivity.initCMMS();
        // startMainScreen is started from a throwaway activity. The main tabs are then built from
        // the intent it started.
        LoginManager.startMainScreen(Robolectric.buildActivity(Activity.class).setup().get());
        Activity main = Robolectric.buildActivity(PicoStartTab.class, next(PicoStartTab.class.getName())).setup().get();
        waitFor(MVPhoneCommands::isRegistered);
        // A waitFor result of 0 means the registration scenario completed.
        assertEquals(0, sipp.waitFor());
        // Started only after registration has finished, so the next call on this port meets the
        // emergency scenario.
        sipp = new Sipp("uas_emergency.xml", null, false, port);
        return main;
    }

    private static void call(Activity main) {
        main.findViewById(R.id.dialpad_call_btn).performClick();
    }

    @Test
    public void emergencyNumberFromTheDialPadCarriesTheFixAndFallsBackToTheMobileNetwork() throws Exception {
        // Points the system's DNS at loopback.
        ShadowSystemProperties.override("net.dns1", "127.0.0.1");
        SipConfiguration.clear();
        // Shortens the SIP retransmission and response timers, so a failed call falls back quickly
        // enough for the waits.
        SipConfiguration.setClientFirstRetransmission(100);
        SipConfiguration.setClientResponseTimeout(3000);
        PhApp.appInit = false;
        // Location permission and an enabled GPS provider are set before login, so the app can
        // register for location updates. The test then waits until at least one listener is
        // registered.
        PlayServices.install();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity main = loggedIn();
        waitFor(() -> PlayServices.listeners() > 0);

        // no fix yet: the phone's dialer
        for (int key : new int[] {R.id.dialpad_key_1, R.id.dialpad_key_1, R.id.dialpad_key_2})
            main.findViewById(key).performClick();
        call(main);
        // Keys 1, 1, 2 dial 112. With no location fix yet, the app hands the number to the phone's
        // dialer as an ACTION_CALL intent.
        assertEquals("tel:112", next(Intent.ACTION_CALL).getDataString());

        // the device's fix: the call goes over VoIP with it, answered and hung up
        PlayServices.moveTo(32.08, 34.78);
        // Idling the main looper delivers the new location to the app's listener before the call
        // is placed.
        shadowOf(Looper.getMainLooper()).idle();
        call(main);
        Robolectric.buildActivity(CallingActivity.class, next(CallingActivity.class.getName())).setup();
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class, next(ConnectedActivity.class.getName()))
                .setup().get();
        connected.findViewById(R.id.call_end).performClick();
        // The emergency scenario finishes with status 0 only if the INVITE passed its checks and
        // the call was answered and ended.
        assertEquals(0, sipp.waitFor());
        shadowOf(Looper.getMainLooper()).idle();
        // No further activity is started, so a call that ends normally does not fall back to the
        // dialer.
        assertNull(shadowOf(app).getNextStartedActivity());

        // the emergency call refused (busy): the phone's dialer calls the number
        sipp = new Sipp("uas_busy.xml", null, false, sipp.port);
        call(main);
        Robolectric.buildActivity(CallingActivity.class, next(CallingActivity.class.getName())).setup();
        // After the VoIP call is refused, the app starts the dialer with the same number.
        assertEquals("tel:112", next(Intent.ACTION_CALL).getDataString());
        assertEquals(0, sipp.waitFor());
    }
}
