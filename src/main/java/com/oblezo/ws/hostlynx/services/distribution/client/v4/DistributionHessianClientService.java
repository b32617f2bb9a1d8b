/*
 * Declares the version 4 client calls. Each call takes the v6 MobileDeviceRequestParams, either
 * directly or wrapped, and returns a result wrapper that carries its own failure reason; no call
 * declares a checked exception. Most results reuse the v5 wrapper types, and getInfo adds the v4
 * ClientInfoResultWrapper.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;

/**
 * The distribution service, version 4: version 5 without signup, with getInfo.
 */
public interface DistributionHessianClientService {

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params);

    /**
     * Takes the params nested inside MobileDeviceRequestParamsWithUiInfo, together with UI info
     * and a separate at, rather than the plain params.
     */
    CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo params);

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams params);

    SmsResultWrapper sendSms(MobileDeviceRequestParams params, String target, String msg);

    TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams params, String target);

    /**
     * emailCodeSending is a separate argument; the interface does not tie it to anything inside
     * the request or the params.
     */
    ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams params, ApplicationUsersQueryRequest request, boolean emailCodeSending);

    ClientInfoResultWrapper getInfo(MobileDeviceRequestParams params);
}
