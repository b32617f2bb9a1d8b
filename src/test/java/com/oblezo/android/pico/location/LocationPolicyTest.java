package com.oblezo.android.pico.location;

import static com.oblezo.android.pico.PhoneScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.c2dm.PushHandler;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.location.standin.PlayServices;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.VoipPolicyResult;
import com.oblezo.android.pico.login.LoginTasks;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * "Home and go" from a CMMS login (the stand-in server gives the attributes): the login starts the location client,
 * and the first fix after it (or one Play services holds when it connects) decides the VoIP policy by the country the
 * fix lies in (only at home is VoIP allowed), not by the mobile network's operator, which counts only while there is
 * no fix: allowed at home over Wi-Fi, not in New York on the home operator's network; with location off the policy
 * says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationPolicyTest.CountryGeocoder.class, PlayServices.ShadowSignatureVerifier.class})
public class LocationPolicyTest {

    /** The platform's geocoder service, for the two places of the test: east of Greenwich Israel, west of it the US. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setCountryCode(longitude > 0 ? "IL" : "US");
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final CmmsServer server = new CmmsServer();
    private final List<VoipPolicyResult> results = new ArrayList<VoipPolicyResult>();
    private String[] urls;

    @After
    public void tearDown() {
        server.stopAll();
    }

    private void network(int type, String operator) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(operator);
    }

    /** the device's fix, once the app asked for location updates */
    private static void fixAt(double lat, double lon) throws Exception {
        for (int i = 0; i < 150 && PlayServices.listeners() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        PlayServices.moveTo(lat, lon);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the app started from the launcher, in a new process */
    private Intent launch() {
        PhApp.appInit = false;
        return shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
    }

    /** location on; a user who signed up on this device earlier; the server turns "home and go" on, home in Israel (425) */
    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "356938035643809"); // the phone's id
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        PlayServices.install();
        ACLocationManagerWrapper.registerVoipPolicyChangedCallback(results::add);
        urls = server.start(1);
        BaseCmmsLoginActivity.initCMMS();
        CmmsApi.setUrls(urls);
        CmmsApi.validateMobileNumber("972501234567", null, "IL", "en", false, "SMS", null, null, null);
        CmmsApi.signup(server.pinFor("972501234567"));
        Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
        server.users.get("user1").attributes.put(CmsCmmsAttribute.HOME_AND_GO_ENABLED.getKey(), "true");
        server.users.get("user1").attributes.put(CmsCmmsAttribute.HOME_COUNTRY_MCC.getKey(), "425");
    }

    /** the login from the launcher, to the main tabs */
    private void login() throws Exception {
        LoginTasks tasks = new LoginTasks();
        CMMSLoginActivity login = Robolectric.buildActivity(CMMSLoginActivity.class, launch()).setup().get();
        CmmsApi.setUrls(urls);
        tasks.settle();
        assertEquals(PicoStartTab.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFixAfterALoginDecidesTheVoipPolicyByItsCountry() throws Exception {
        // at home over Wi-Fi: the login, then the device's first fix (till then the operator tells the country)
        network(ConnectivityManager.TYPE_WIFI, "42501");
        login();
        assertEquals("425", Prefs2.getString(Prefs2.PF.HOME_COUNTRY_MCC));
        assertTrue(ConnectionManager.isInHome());
        fixAt(32.08, 34.78);
        assertEquals(Collections.singletonList(VoipPolicyResult.ALLOWED), results);

        // in New York on the home operator's network: the app started again, then the fix
        network(ConnectivityManager.TYPE_MOBILE, "42501");
        assertEquals(PicoStartTab.class.getName(), launch().getComponent().getClassName());
        fixAt(40.7, -74.0);
        assertEquals(VoipPolicyResult.NOT_ALLOWED, results.get(1));

        // location off
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        launch();
        assertEquals(VoipPolicyResult.LOCATION_SERVICE_DISABLED, results.get(2));
    }

    /**
     * a new process (a sandbox of its own, by its own @Config) while Play services holds a fix at home, on Wi-Fi without
     * an operator: VoIP allowed, a pushed call acknowledged (the branding takes pushed calls while the app is up)
     */
    @Test
    @Config(instrumentedPackages = "com.oblezo.android.pico.location.ACLocationManager", shadows = ShadowSettingsResources.class)
    public void aFixHeldAtTheStartDecidesTheVoipPolicy() throws Exception {
        ShadowSettingsResources.set(R.string.enable_foreground_push, "1");
        PlayServices.moveTo(32.08, 34.78);
        network(ConnectivityManager.TYPE_WIFI, "");
        login();
        waitFor(() -> ConnectionManager.checkVoipPolicy() == VoipPolicyResult.ALLOWED);
        List<String> acks = new CopyOnWriteArrayList<String>();
        HttpServer ackHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ackHost.createContext("/", ex -> {
            acks.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        ackHost.start();
        // a pushed call, as the messaging host hands it over
        Robolectric.buildService(FCMWrapper.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData(PushHandler.MESSAGE_KEY,
                        "{'type':'notification','attributes':[{'name':'messageType','value':'c.a.n.i.c'},"
                        + "{'name':'callId','value':'call-1'},{'name':'callerId','value':'+15550002'},"
                        + "{'name':'push.ack.ip','value':'127.0.0.1'},{'name':'push.ack.protocol','value':'http'},"
                        + "{'name':'push.ack.port','value':'" + ackHost.getAddress().getPort() + "'}]}").build());
        waitFor(() -> !acks.isEmpty());
        ackHost.stop(0);
        assertEquals("/push/ack?callID=call-1", acks.get(0));
    }
}
