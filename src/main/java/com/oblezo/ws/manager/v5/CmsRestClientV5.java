package com.oblezo.ws.manager.v5;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.WsException;

import java.util.List;

/**
 * The CMS REST client of version 5 (JSON): requests are signed as over Hessian, with the
 * identifier the token service chose (af), and the user travels in a Basic header.
 */
public class CmsRestClientV5 extends V5Base {

    @Override
    public void init(String serverURL, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList, boolean useNativeTrustManager) {
        setBaseUrl(serverURL);
        setCertificateList(sslCertificateIssuersFilterList);
        setUseNativeTrustManager(useNativeTrustManager);
        setContext(context);
        initParams(versionBuild);
    }

    /**
     * Version 5 has no base64 header form.
     */
    @Override
    public void setUseBase64Headers(boolean useBase64Headers) {
    }

    /**
     * Version 5 does not use the keep-alive interval of the login reply.
     */
    @Override
    public void setKeepAliveSecondsInterval(int seconds) {
    }

    @Override
    public void adoptToken(BTokenResultWrapper token) throws WsException {
        af = overrideLoginType != -1 ? overrideLoginType : token.getAf();
        calculateClientToken(token.getAt());
    }

    @Override
    public void authenticate(String userName, String password) {
        setCradentials(userName, password == null ? "" : password);
    }

    @Override
    public void verifyFailureReason(OperationFailureReasons reason) throws WsException {
        checkFailureReason(reason);
    }
}
