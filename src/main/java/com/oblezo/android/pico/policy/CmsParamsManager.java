package com.oblezo.android.pico.policy;

import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * The server's settings of the current login that are read outside the login: the connection policy of the
 * login result (attribute CONN_POLICY_DEFAULT_SETTNGS: 1 Wi-Fi only, 2 both networks, else left to the user).
 */
public class CmsParamsManager {

    /** A DistributionEnums.ConnectionPolicy name, or null when no login result names one. */
    public static String getConnectionPolicy() {
        BCombinedLoginResultWrapper clrw = new OfflineMode(null).readClrw();
        String value = clrw == null ? null : clrw.getAttribute(CmsCmmsAttribute.CONN_POLICY_DEFAULT_SETTNGS.getKey());
        if (value == null) {
            return null;
        }
        switch (value.trim()) {
            case "1":
                return DistributionEnums.ConnectionPolicy.WIFI_ONLY.name();
            case "2":
                return DistributionEnums.ConnectionPolicy.BOTH_NETWORKS.name();
            default:
                return DistributionEnums.ConnectionPolicy.USER_CONTROLLED.name();
        }
    }
}
