/*
 * Checks ConnectionManager's choice of which network calls may use. The server's connection policy
 * is read from a login result stored through OfflineMode. A local policy set in Prefs takes over
 * from it and marks itself dirty. The active network, faked through the ConnectivityManager
 * shadow, then decides between the compatible states, the "Wi-Fi only" refusals and NO_INTERNET.
 */
package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

/**
 * Which network calls may use: the user's own policy over the server's, the server's from the stored login
 * result, and no network at all.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    /**
     * Replaces the active network with one of the given type, connected or disconnected. Every
     * state below is computed from this network.
     */
    private static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Saves a login result holding only the server's default connection policy attribute.
     * ConnectionManager and CmsParamsManager read the policy from this stored result.
     */
    private static void serverPolicy(String value) {
        BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
        clrw.setDa(Collections.singleton(new BClientAttribute(CmsCmmsAttribute.CONN_POLICY_DEFAULT_SETTNGS.getKey(), value)));
        new OfflineMode(null).saveClrw(clrw);
    }

    @Test
    public void userPolicyOverridesTheServersAndWifiOnlyRefusesTheMobileNetwork() {
        network(ConnectivityManager.TYPE_MOBILE, true);
        // With server value "2", the state is COMPETIBLE_WITH_CMS on both the mobile network and
        // Wi-Fi, and no local policy is in force yet.
        serverPolicy("2");
        assertFalse(ConnectionManager.isLocalConnectionPolicyEnabled());
        assertEquals(ConnectionManager.ConnectionPolicyState.COMPETIBLE_WITH_CMS, ConnectionManager.getConnectionPolicyState());
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(ConnectionManager.ConnectionPolicyState.COMPETIBLE_WITH_CMS, ConnectionManager.getConnectionPolicyState());
        network(ConnectivityManager.TYPE_MOBILE, true);

        // Setting a local policy raises the dirty flag and turns the local policy on, so the
        // checks below follow it instead of the server's.
        Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.WIFI_ONLY);
        assertTrue(Prefs2.getBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG));
        assertTrue(ConnectionManager.isLocalConnectionPolicyEnabled());
        // WIFI_ONLY fails on the mobile network, which gives the refusal state for the local
        // policy. On Wi-Fi it passes, which gives COMPETIBLE_WITH_LCP.
        assertFalse(ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()));
        assertEquals(ConnectionManager.ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_LCP, ConnectionManager.getConnectionPolicyState());

        network(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()));
        assertEquals(ConnectionManager.ConnectionPolicyState.COMPETIBLE_WITH_LCP, ConnectionManager.getConnectionPolicyState());
    }

    @Test
    public void serverWifiOnlyPolicyAndNoNetwork() {
        network(ConnectivityManager.TYPE_MOBILE, true);
        // Server value "1" reads back as WIFI_ONLY. On the mobile network that gives the refusal
        // state for the server policy.
        serverPolicy("1");
        assertEquals("WIFI_ONLY", CmsParamsManager.getConnectionPolicy());
        assertEquals(ConnectionManager.ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_CMS, ConnectionManager.getConnectionPolicyState());
        // VoIP stays allowed even while the connection policy refuses the mobile network.
        assertEquals(ConnectionManager.VoipPolicyResult.ALLOWED, ConnectionManager.checkVoipPolicy());

        // A disconnected network counts as no network at all, whatever its type.
        network(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(ConnectionManager.NetworkType.NO_NETWORK, ConnectionManager.getNetworkType());
        assertEquals(ConnectionManager.ConnectionPolicyState.NO_INTERNET, ConnectionManager.getConnectionPolicyState());
    }
}
