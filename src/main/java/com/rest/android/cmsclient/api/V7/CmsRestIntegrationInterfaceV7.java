package com.rest.android.cmsclient.api.V7;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;

import java.util.List;

/**
 * A client of the CMS over REST/JSON. Each call returns null on failure and leaves the reason in
 * getLastErrorFromCMS().
 */
public interface CmsRestIntegrationInterfaceV7 {

    void init(String serverURL, String serverURLForToken, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList, boolean useNativeTrustManager);

    void setUseBase64Headers(boolean useBase64Headers);

    void setUniqueUserIdentifier(String uniqueUserIdentifier);

    String getUniqueUserIdentifier();

    int getKeepAliveSecondsInterval();

    BCmsError getLastErrorFromCMS();

    BTokenResultWrapper getToken();

    BAuthenticateResultWrapper firstAuthenticate(String userName, String password, String domain);

    BAuthenticateResultWrapper secondAuthenticate(String userName, String domain);

    BActivateResultWrapperV2 activateV2(String userName, String password, String domain, String customerId);

    BActivateResultWrapperV3 activate(String phoneNumber);

    ValidateUserResultWrapper validateUser(String accessToken);

    BCombinedLoginResultWrapper combinedLogin();

    BKeepAliveResultWrapper keepAlive();

    ReactivateServiceResultWrapper resetService(String customerId);

    ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String language, String product, String version, String filePath);

    NumberManipulationResourceResultWrapper getNumberManipulationResource(String domain, String version, String filePath);

    BApplicationUsersQueryResultWrapper queryApplicationUsers(String countryCallingCode, List<BNativeAddressBookEntry> users, boolean emailCodeSending);

    CallInfoResultWrapper getCallInfo(String pushToken, String userName);
}
