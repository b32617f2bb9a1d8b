/*
 * Builds a CombinedLoginResultWrapper from a CmmsApiLoginResponse. parse finds the first SIP
 * resource and fills a BSipConfiguration from its address, port, protocol and attributes, falling
 * back to CmmsApi's stored user, password and domain. It wraps that configuration in an account
 * configuration, copies the response's attributes into a set and marks the result as having no
 * failure. value and transport are its lookups for attributes and transport types.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAccountConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns the CMMS login answer into the login result (clrw) that the rest of the app reads, as the CMS gives it:
 * the SIP resource becomes the account's SIP configuration (server, port, transport, user, password, domain),
 * the answer's attributes become the result's attributes (read by CmsCmmsAttribute key).
 */
public class CMMSClrwParser {
    private static final String TAG = "CMMSClrwParser";
    private static final String SIP_RESOURCE = "SIP";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    /**
     * Null when the answer holds no SIP resource.
     */
    public static CombinedLoginResultWrapper parse(CmmsApiLoginResponse calr) {
        CmmsApiResourceAllocation sip = null;
        if (calr != null && calr.getResources() != null) {
            for (CmmsApiResourceAllocation ra : calr.getResources()) {
                // Matching ignores case, so a type of "sip" is taken as well; only the first match
                // is used.
                if (SIP_RESOURCE.equalsIgnoreCase(ra.getResourceType())) {
                    sip = ra;
                    break;
                }
            }
        }
        if (sip == null) {
            Log.e(TAG, "no SIP resource in the login response");
            return null;
        }

        Map<String, String> sipAttributes = sip.getAttributes();
        String user = value(sipAttributes, USERNAME, CmmsApi.getUserName());
        // The domain stored in CmmsApi wins; when it is null or empty, the SIP resource's IP
        // becomes the domain.
        String domain = CmmsApi.getDomain() == null || CmmsApi.getDomain().isEmpty() ? sip.getIp() : CmmsApi.getDomain();

        BSipConfiguration sc = new BSipConfiguration();
        sc.setSsa(sip.getIp());
        sc.setSsp(sip.getPort());
        sc.setSst(transport(sip.getProtocol()));
        // The same user name goes into both setUn and setAn.
        sc.setUn(user);
        sc.setAn(user);
        sc.setAp(value(sipAttributes, PASSWORD, CmmsApi.getPassword()));
        sc.setDn(domain);

        BAccountConfiguration acc = new BAccountConfiguration();
        acc.setSc(sc);
        // the CMMS names no field visibility
        acc.setFv(new BConfigurationVisibility());

        // LinkedHashSet keeps the attributes in the order the response's map iterates them.
        Set<BClientAttribute> da = new LinkedHashSet<BClientAttribute>();
        // calr cannot be null here, since a null response already returned above.
        if (calr.getAttributes() != null) {
            for (Map.Entry<String, String> e : calr.getAttributes().entrySet()) {
                da.add(new BClientAttribute(e.getKey(), e.getValue()));
            }
        }

        CombinedLoginResultWrapper clrw = new CombinedLoginResultWrapper();
        clrw.setFr(OperationFailureReasons.NONE);
        clrw.setAcc(acc);
        clrw.setCc(new BSimplifiedBasicClientConfiguration());
        clrw.setDa(da);
        return clrw;
    }

    private static String value(Map<String, String> attributes, String key, String otherwise) {
        // Falls back when the map is null, lacks the key or maps the key to null.
        String v = attributes == null ? null : attributes.get(key);
        return v == null ? otherwise : v;
    }

    private static TransportType transport(String protocol) {
        for (TransportType t : TransportType.values()) {
            if (t.name().equalsIgnoreCase(protocol)) {
                return t;
            }
        }
        // A null protocol, or one that matches no TransportType name ignoring case, gives UDP.
        return TransportType.UDP;
    }
}
