package com.oblezo.android.pico.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.location.ACLocationManager;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

/**
 * Which network the app may use for calls: the user's own choice (the local policy, unless AUTOMATIC) or else
 * the server's policy of the login result; and, with "home and go", whether VoIP is allowed where the phone is (in
 * the home country only).
 */
public class ConnectionManager {

    public enum LocalConnectionPolicy { AUTOMATIC, WIFI_ONLY, BOTH_NETWORKS }

    public enum VoipPolicyResult { ALLOWED, NOT_ALLOWED, LOCATION_SERVICE_DISABLED }

    public enum ConnectionPolicyState {
        COMPETIBLE_WITH_CMS, COMPETIBLE_WITH_LCP, WIFI_CONN_WITH_THIRD_GENARATION_CMS, THIRD_GENARATION_CONN_WITH_WIFI_CMS,
        THIRD_GENARATION_CONN_WITH_WIFI_LCP, WIFI_CONN_WITH_THIRD_GENARATION_LCP, NO_INTERNET
    }

    public enum NetworkType { WIFI_NETWORK, MOBILE_NETWORK, NO_NETWORK }

    /** True when the user chose a network policy of their own. */
    public static boolean isLocalConnectionPolicyEnabled() {
        return Prefs.getLocalConnectionPolicy() != LocalConnectionPolicy.AUTOMATIC;
    }

    /** True when the current network may be used under the given local policy. */
    public static boolean checkLocalConnectionPolicy(LocalConnectionPolicy policy) {
        NetworkType type = getNetworkType();
        switch (policy) {
            case WIFI_ONLY:
                return type == NetworkType.WIFI_NETWORK;
            case BOTH_NETWORKS:
                return type != NetworkType.NO_NETWORK;
            default:
                return true;
        }
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        switch (NetworkUtils.getNetworkTypeAsInt(cm)) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI_NETWORK;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE_NETWORK;
            default:
                return NetworkUtils.isNetworkConnected(cm) ? NetworkType.WIFI_NETWORK : NetworkType.NO_NETWORK;
        }
    }

    /** How the current network stands with the policy in force (the user's, else the server's). */
    public static ConnectionPolicyState getConnectionPolicyState() {
        NetworkType type = getNetworkType();
        if (type == NetworkType.NO_NETWORK) {
            return ConnectionPolicyState.NO_INTERNET;
        }
        if (isLocalConnectionPolicyEnabled()) {
            if (type == NetworkType.MOBILE_NETWORK && Prefs.getLocalConnectionPolicy() == LocalConnectionPolicy.WIFI_ONLY) {
                return ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_LCP;
            }
            return ConnectionPolicyState.COMPETIBLE_WITH_LCP;
        }
        String cms = CmsParamsManager.getConnectionPolicy();
        if (type == NetworkType.MOBILE_NETWORK && DistributionEnums.ConnectionPolicy.WIFI_ONLY.name().equals(cms)) {
            return ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_CMS;
        }
        return ConnectionPolicyState.COMPETIBLE_WITH_CMS;
    }

    /**
     * True when "home and go" is on and the phone is in the home country (its MCC): the country of the device's last
     * fix (ACLocationManager), or the mobile network's operator when there is no fix.
     */
    public static boolean isInHome() {
        if (!Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED)) {
            return false;
        }
        String mcc = ACLocationManager.getInstance().getMccInternal();
        if (mcc == null) {
            TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getNetworkOperator();
            mcc = operator != null && operator.length() >= 3 ? operator.substring(0, 3) : null;
        }
        String home = Prefs2.getString(Prefs2.PF.HOME_COUNTRY_MCC);
        return mcc != null && home != null && mcc.equals(home.trim());
    }

    public static VoipPolicyResult checkVoipPolicy() {
        return checkVoipPolicy(false);
    }

    /**
     * With "home and go" VoIP is allowed only in the home country, and the location service must be on to tell;
     * without it VoIP is allowed. updateServer (a new fix): the country of the fix is looked up first (the geocoder,
     * blocking), else the one last found counts.
     */
    public static VoipPolicyResult checkVoipPolicy(boolean updateServer) {
        if (!Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED)) {
            return VoipPolicyResult.ALLOWED;
        }
        LocationManager lm = (LocationManager) AndroidAdapter.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !lm.isLocationEnabled()) {
            return VoipPolicyResult.LOCATION_SERVICE_DISABLED;
        }
        if (updateServer) {
            ACLocationManager.getInstance().getMccExternal();
        }
        return isInHome() ? VoipPolicyResult.ALLOWED : VoipPolicyResult.NOT_ALLOWED;
    }
}
