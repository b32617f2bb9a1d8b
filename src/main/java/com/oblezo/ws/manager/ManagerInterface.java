/*
 * Contract for the Hessian clients that CmsWrapper drives: it calls one init form, then getToken,
 * combinedLogin, keepAlive and queryApplicationUsers, and passes getLastErrorFromCMS through to
 * callers.
 */
package com.oblezo.ws.manager;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.manager.v5.SRW;

import java.util.List;

/**
 * A client of the CMS distribution and token services over Hessian.
 */
public interface ManagerInterface {

    /**
     * CmsWrapper uses this form for version 4 and the next form, with the certificate issuer
     * filter, for version 5. It calls neither the forceHttps form nor the readTimeout form.
     */
    void init(String serverURL, String serverURLForToken, Context context, String versionBuild);

    void init(String serverURL, String serverURLForToken, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList);

    void init(String serverURL, String serverURLForToken, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList, boolean forceHttps);

    void init(String serverURL, String serverURLForToken, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList, boolean forceHttps, int readTimeout);

    /**
     * The returned SRW exposes the unique id the CMS assigned, read from the "uid" attribute of
     * the signup result.
     */
    SRW signup(String uniqueIdentifier);

    void setUniqueUserIdentifier(String uniqueUserIdentifier);

    /**
     * CmsWrapper returns this directly unless it has recorded its own error since the last
     * operation began.
     */
    BCmsError getLastErrorFromCMS();

    BTokenResultWrapper getToken();

    BCombinedLoginResultWrapper combinedLogin();

    BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo);

    BKeepAliveResultWrapper keepAlive();

    SmsResultWrapper sendSms(String target, String msg);

    TriggerCallbackResultWrapper triggerCallback(String target);

    BApplicationUsersQueryResultWrapper queryApplicationUsers(String countryCallingCode, List<BNativeAddressBookEntry> users, boolean emailCodeSending);
}
