/*
 * Routes every CMS operation of the application through static state: setCMSVersion picks the
 * protocol, then init builds exactly one client, a Hessian ManagerInterface or a
 * CmsRestOperations, and clears the other. Each operation first clears ownError. It then delegates
 * to the Hessian client if one is set, else to the REST client, else it records its own
 * NOT_IMPLEMENTED error and returns null. Operations that only the REST client has skip the
 * Hessian check, so under version 4 or 5 they always fail that way. getLastErrorFromCMS reports
 * ownError ahead of the client's error, so callers read it right after the call.
 */
package com.oblezo.ws.manager;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.v4.WsManager;
import com.oblezo.ws.manager.v5.CmsRestClientV5;
import com.rest.android.cmsclient.api.V7.CmsRestClientV7;
import com.rest.android.cmsclient.api.V7.CmsRestOperations;

import java.util.List;

/**
 * The one entry to the CMS for the application. The version picks the client: 4 and 5 speak
 * Hessian (WsManager, CmsManagerBase), the others REST/JSON (CmsRestOperations). An operation the chosen client does
 * not offer returns null with a NOT_IMPLEMENTED error.
 */
public class CmsWrapper {

    /**
     * version4 and version5 select Hessian clients. version5JSON selects the version 5 REST client
     * with path version "5". version6 to version8 select the version 7 REST client, each with its
     * own number as path version.
     */
    public enum CMSVersion {version4, version5, version6, version7, version8, version5JSON}

    /**
     * Stays version4 unless setCMSVersion runs before init. A later change has no effect until
     * init runs again.
     */
    private static CMSVersion cmsVersion = CMSVersion.version4;
    private static ManagerInterface hessianManager;
    private static CmsRestOperations restManager;
    /**
     * Error raised by the wrapper itself. Each operation resets it, so a stale NOT_IMPLEMENTED
     * never hides a later error from the client.
     */
    private static BCmsError ownError;

    public static void setCMSVersion(CMSVersion version) {
        cmsVersion = version;
    }

    public static void init(String cmsUrl, String tokenUrl, Context context, String branch, List<String> sslCertificateIssuersFilterList, boolean useNativeTrustManager) {
        // Both are cleared first, so isInitialized and the dispatch below see only the client
        // built for the current version.
        hessianManager = null;
        restManager = null;
        switch (cmsVersion) {
            case version4:
                // The other init forms of WsManager do nothing.
                hessianManager = WsManager.getInstance();
                // Version 4 shares the WsManager singleton, so a second init calls init again on
                // the same instance. The certificate filter and the trust manager flag are not
                // passed.
                hessianManager.init(cmsUrl, tokenUrl, context, branch);
                break;
            case version5:
                // Version 5 gets a fresh anonymous CmsManagerBase on each init and uses the
                // five-argument init with the certificate filter. useNativeTrustManager only
                // reaches the REST clients.
                hessianManager = new CmsManagerBase() {
                };
                hessianManager.init(cmsUrl, tokenUrl, context, branch, sslCertificateIssuersFilterList);
                break;
            case version5JSON:
                restManager = new CmsRestOperations(new CmsRestClientV5());
                restManager.init(cmsUrl, tokenUrl, context, "5", branch, sslCertificateIssuersFilterList, useNativeTrustManager);
                break;
            default:
                restManager = new CmsRestOperations(new CmsRestClientV7());
                // Strips the "version" prefix from the enum name: version7 gives
                // "version7".substring(7) = "7". version5JSON never reaches this branch, so the
                // path version is always "6", "7" or "8".
                restManager.init(cmsUrl, tokenUrl, context, cmsVersion.name().substring("version".length()), branch,
                        sslCertificateIssuersFilterList, useNativeTrustManager);
        }
    }

    /**
     * Only the REST client takes the flag, and for version5JSON its setter ignores it. With a
     * Hessian client nothing happens.
     */
    public static void setUseBase64Headers(boolean useBase64Headers) {
        if (restManager != null) {
            restManager.getClient().setUseBase64Headers(useBase64Headers);
        }
    }

    /**
     * True once init has built a client for the current version.
     */
    public static boolean isInitialized() {
        return hessianManager != null || restManager != null;
    }

    /**
     * Forwarded to whichever client exists. Before init the value is dropped.
     */
    public static void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        if (hessianManager != null) {
            hessianManager.setUniqueUserIdentifier(uniqueUserIdentifier);
        } else if (restManager != null) {
            restManager.getClient().setUniqueUserIdentifier(uniqueUserIdentifier);
        }
    }

    /**
     * Checked in order: the wrapper's own error, then the Hessian client's, then the REST
     * client's, which is null after its last call succeeded. Before init, a new "not initialized"
     * error is built on each call.
     */
    public static BCmsError getLastErrorFromCMS() {
        if (ownError != null) {
            return ownError;
        }
        if (hessianManager != null) {
            return hessianManager.getLastErrorFromCMS();
        }
        return restManager != null ? restManager.getLastErrorFromCMS() : new BCmsError("CMS client not initialized");
    }

    /**
     * Hessian is checked first. Since init leaves at most one client set, notImplemented only runs
     * when none is set.
     */
    public static BTokenResultWrapper getToken() {
        ownError = null;
        if (hessianManager != null) {
            return hessianManager.getToken();
        }
        return restManager != null ? restManager.getToken() : notImplemented("getToken");
    }

    public static BCombinedLoginResultWrapper combinedLogin() {
        ownError = null;
        if (hessianManager != null) {
            return hessianManager.combinedLogin();
        }
        return restManager != null ? restManager.combinedLogin() : notImplemented("combinedLogin");
    }

    public static BKeepAliveResultWrapper keepAlive() {
        ownError = null;
        if (hessianManager != null) {
            return hessianManager.keepAlive();
        }
        return restManager != null ? restManager.keepAlive() : notImplemented("keepAlive");
    }

    public static BApplicationUsersQueryResultWrapper queryApplicationUsers(String countryCallingCode, List<BNativeAddressBookEntry> users, boolean emailCodeSending) {
        ownError = null;
        if (hessianManager != null) {
            return hessianManager.queryApplicationUsers(countryCallingCode, users, emailCodeSending);
        }
        return restManager != null ? restManager.queryApplicationUsers(countryCallingCode, users, emailCodeSending) : notImplemented("queryApplicationUsers");
    }

    /**
     * REST only: with a Hessian client, or before init, this returns null and records
     * NOT_IMPLEMENTED.
     */
    public static BAuthenticateResultWrapper firstAuthenticate(String userName, String password, String domain) {
        ownError = null;
        return restManager != null ? restManager.firstAuthenticate(userName, password, domain) : notImplemented("firstAuthenticate");
    }

    public static BAuthenticateResultWrapper secondAuthenticate(String userName, String domain) {
        ownError = null;
        return restManager != null ? restManager.secondAuthenticate(userName, domain) : notImplemented("secondAuthenticate");
    }

    public static BActivateResultWrapperV2 activateV2(String userName, String password, String domain, String customerId) {
        ownError = null;
        return restManager != null ? restManager.activateV2(userName, password, domain, customerId) : notImplemented("activateV2");
    }

    public static BActivateResultWrapperV3 activate(String phoneNumber) {
        ownError = null;
        return restManager != null ? restManager.activate(phoneNumber) : notImplemented("activate");
    }

    public static ValidateUserResultWrapper validateUser(String accessToken) {
        ownError = null;
        return restManager != null ? restManager.validateUser(accessToken) : notImplemented("validateUser");
    }

    public static ReactivateServiceResultWrapper resetService(String customerId) {
        ownError = null;
        return restManager != null ? restManager.resetService(customerId) : notImplemented("resetService");
    }

    public static ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String language, String product, String version, String filePath) {
        ownError = null;
        return restManager != null ? restManager.getClientLanguageResource(domain, language, product, version, filePath) : notImplemented("getClientLanguageResource");
    }

    public static NumberManipulationResourceResultWrapper getNumberManipulationResource(String domain, String version, String filePath) {
        ownError = null;
        return restManager != null ? restManager.getNumberManipulationResource(domain, version, filePath) : notImplemented("getNumberManipulationResource");
    }

    /**
     * Works without a login: the REST client restores the device parameters it saved before.
     */
    public static CallInfoResultWrapper getCallInfo(Context context, String pushToken, String userName) {
        ownError = null;
        return restManager != null ? restManager.getCallInfo(pushToken, userName) : notImplemented("getCallInfo");
    }

    /**
     * Generic so one helper fits every return type. Under version5, for example, firstAuthenticate
     * leaves the message "firstAuthenticate is not offered by CMS version5".
     */
    private static <T> T notImplemented(String operation) {
        ownError = new BCmsError(operation + " is not offered by CMS " + cmsVersion, OperationFailureReasons.NOT_IMPLEMENTED);
        return null;
    }
}
