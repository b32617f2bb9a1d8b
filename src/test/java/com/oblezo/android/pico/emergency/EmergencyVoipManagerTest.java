package com.oblezo.android.pico.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.oblezo.android.pico.location.LocationHolder;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An emergency call over VoIP carries the best fix the location provider gave, as PIDF-LO; the fix is kept for
 * later. A failed emergency call falls back to the mobile network.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyVoipManagerTest {

    @Test
    public void anEmergencyCallCarriesTheFixAsPidfLoAndFallsBackToGsm() throws Exception {
        BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
        clrw.setDa(Collections.singleton(new BClientAttribute("emergency.voip.call.enabled", "true")));
        LoginManager.setClrw(clrw);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        EmergencyVoipManager emergency = EmergencyVoipManager.getInstance();
        assertFalse(emergency.makeEmergencySipCall("112"));

        Location fix = new Location("fused");
        fix.setLatitude(32.08);
        fix.setLongitude(34.78);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        emergency.onLocationChanged(fix);
        Location worse = new Location("fused");
        worse.setLatitude(31.0);
        worse.setLongitude(35.0);
        worse.setAccuracy(500);
        worse.setTime(fix.getTime() + 1000);
        emergency.onLocationChanged(worse);

        assertTrue(emergency.makeEmergencySipCall("112"));
        assertTrue(emergency.isEmergencyCall());
        String pidf = emergency.getPIDFLO();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(pidf.getBytes(StandardCharsets.UTF_8)));
        assertEquals("32.08 34.78", doc.getElementsByTagNameNS("http://www.opengis.net/gml", "pos").item(0).getTextContent());
        assertEquals("GPS", doc.getElementsByTagNameNS("urn:ietf:params:xml:ns:pidf:geopriv10", "method").item(0).getTextContent());
        assertEquals(32.08, ((LocationHolder) Prefs2.getClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION)).getLocation().getLatitude(), 1e-9);

        assertTrue(emergency.onEndCall(1));
        emergency.makeGSMCall();
        assertFalse(emergency.makeEmergencySipCall("112"));
    }
}
