/*
 * REST client for versions 6 to 8, driven by CmsRestOperations. init sets the base URL,
 * certificate filter, trust manager and context before building the device parameters. adoptToken
 * keeps the authorization token, and authenticate sets the user for the next signed request.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.WsException;

import java.util.List;

/**
 * The CMS REST client of versions 6 to 8: requests are signed with the HMAC of the user's key
 * (V7Base.getAuthValue), and the user travels in Basic or base64 headers.
 */
public class CmsRestClientV7 extends V7Base {

    /**
     * -1 means the login reply did not enable keep-alive. CmsRestOperations.combinedLogin writes
     * either the reply's interval or -1 here.
     */
    private int keepAliveSecondsInterval = -1;

    @Override
    public void init(String serverURL, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList, boolean useNativeTrustManager) {
        setBaseUrl(serverURL);
        setCertificateList(sslCertificateIssuersFilterList);
        setUseNativeTrustManager(useNativeTrustManager);
        setContext(context);
        initParams(versionBuild);
    }

    @Override
    public String getUniqueUserIdentifier() {
        return uniqueUserIdentifier;
    }

    @Override
    public int getKeepAliveSecondsInterval() {
        return keepAliveSecondsInterval;
    }

    @Override
    public void setKeepAliveSecondsInterval(int seconds) {
        keepAliveSecondsInterval = seconds;
    }

    /**
     * Unlike version 5, the af field of the token reply is ignored here; only the authorization
     * token is kept.
     */
    @Override
    public void adoptToken(BTokenResultWrapper token) throws WsException {
        setAuthorizationToken(token.getAt());
    }

    @Override
    public void authenticate(String userName, String password) {
        setCradentials(userName, password == null ? "" : password);
        // With base64 headers, a null password encodes only the user name. This matches
        // secondAuthenticate, which signs with the stored key.
        if (useBase64Headers) {
            if (password == null) {
                encodeUsername(userName);
            } else {
                encodeHeaders(userName, password);
            }
        }
        syncCallInfoRequestParams();
    }

    @Override
    public void verifyFailureReason(OperationFailureReasons reason) throws WsException {
        checkFailureReason(reason);
    }
}
