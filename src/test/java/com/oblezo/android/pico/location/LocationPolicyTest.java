package com.oblezo.android.pico.location;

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

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.location.standin.PlayServices;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.VoipPolicyResult;
import com.oblezo.android.pico.login.LoginTasks;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * "Home and go" from a CMMS login (the stand-in server gives the attributes): the login starts the location client,
 * and the first fix after it decides the VoIP policy by the country the fix lies in (only at home is VoIP allowed),
 * not by the mobile network's operator, which counts only while there is no fix: allowed at home over Wi-Fi, not in
 * New York on the home operator's network; with location off the policy says so.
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

    @Test
    public void theFixAfterALoginDecidesTheVoipPolicyByItsCountry() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "356938035643809"); // the phone's id
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        PlayServices.install();
        List<VoipPolicyResult> results = new ArrayList<VoipPolicyResult>();
        ACLocationManagerWrapper.registerVoipPolicyChangedCallback(results::add);
        // a user who signed up on this device earlier; the server turns "home and go" on, home in Israel (MCC 425)
        String[] urls = server.start(1);
        BaseCmmsLoginActivity.initCMMS();
        CmmsApi.setUrls(urls);
        CmmsApi.validateMobileNumber("972501234567", null, "IL", "en", false, "SMS", null, null, null);
        CmmsApi.signup(server.pinFor("972501234567"));
        Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
        server.users.get("user1").attributes.put(CmsCmmsAttribute.HOME_AND_GO_ENABLED.getKey(), "true");
        server.users.get("user1").attributes.put(CmsCmmsAttribute.HOME_COUNTRY_MCC.getKey(), "425");

        // at home over Wi-Fi: the login, then the device's first fix (till then the operator tells the country)
        network(ConnectivityManager.TYPE_WIFI, "42501");
        LoginTasks tasks = new LoginTasks();
        CMMSLoginActivity login = Robolectric.buildActivity(CMMSLoginActivity.class, launch()).setup().get();
        CmmsApi.setUrls(urls);
        tasks.settle();
        assertEquals(PicoStartTab.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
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
}
