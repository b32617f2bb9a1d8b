package com.oblezo.android.pico.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A fix from the location provider gives the country (its MCC) and re-checks the VoIP policy: with "home and go",
 * VoIP is refused at home and allowed abroad; with location off the policy says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPolicyTest.CountryGeocoder.class)
public class LocationPolicyTest {

    /** The platform's geocoder service: every place lies in the one country the run names. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * The provider's call with a fix. Without Play services the client never connects, so the one-shot stop of the
     * updates that follows the fix's handling is refused.
     */
    private static void deliver(Location fix) {
        try {
            ACLocationManager.getInstance().onLocationChanged(fix);
        } catch (IllegalStateException notConnected) {
        }
    }

    @Test
    public void aFixGivesTheCountryAndTheVoipPolicy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("42501");
        Prefs2.setBoolean(Prefs2.PF.HOME_AND_GO_ENABLED, true);
        Prefs2.setString(Prefs2.PF.HOME_COUNTRY_MCC, "425");
        Address israel = new Address(Locale.US);
        israel.setCountryCode("IL");
        CountryGeocoder.addresses = Collections.singletonList(israel);

        List<ConnectionManager.VoipPolicyResult> results = new ArrayList<ConnectionManager.VoipPolicyResult>();
        ACLocationManagerWrapper.registerVoipPolicyChangedCallback(results::add);
        ACLocationManagerWrapper wrapper = ACLocationManagerWrapper.getInstance();
        ACLocationManagerWrapper.buildGoogleApiClient(app, new Handler(Looper.getMainLooper()), 60 * 60 * 1000, 50, 20);

        deliver(fix(32.08, 34.78));
        assertEquals(ConnectionManager.VoipPolicyResult.NOT_ALLOWED, results.get(0));
        assertEquals("425", wrapper.getMccExternal());

        shadowOf(tm).setNetworkOperator("31026");
        deliver(fix(40.7, -74.0));
        assertEquals(ConnectionManager.VoipPolicyResult.ALLOWED, results.get(1));

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        wrapper.startLocationUpdates();
        assertEquals(ConnectionManager.VoipPolicyResult.LOCATION_SERVICE_DISABLED, results.get(2));
    }
}
