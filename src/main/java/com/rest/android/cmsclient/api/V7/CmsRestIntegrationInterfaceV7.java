package com.rest.android.cmsclient.api.V7;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.manager.WsException;

import java.util.List;

/**
 * A client of the CMS over REST/JSON: it describes the device, signs requests with its client
 * token scheme and presents the user's credentials. CmsRestOperations runs the calls through it.
 */
public interface CmsRestIntegrationInterfaceV7 {

    /**
     * Points the client at the CMS and builds the device parameters.
     */
    void init(String serverURL, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList, boolean useNativeTrustManager);

    void setUseBase64Headers(boolean useBase64Headers);

    void setUniqueUserIdentifier(String uniqueUserIdentifier);

    String getUniqueUserIdentifier();

    int getKeepAliveSecondsInterval();

    void setKeepAliveSecondsInterval(int seconds);

    /**
     * Takes the token service's reply: the authorization token and the field that signs it.
     */
    void adoptToken(BTokenResultWrapper token) throws WsException;

    /**
     * Presents the user for the next request; a null password means the stored key signs.
     */
    void authenticate(String userName, String password);

    /**
     * Stores the token, signs the device parameters with it and makes them the request body.
     */
    void handleParams(String at) throws WsException;

    MobileDeviceRequestParams getParams();

    /**
     * Throws for a failure reason the client does not accept as success.
     */
    void verifyFailureReason(OperationFailureReasons reason) throws WsException;
}
