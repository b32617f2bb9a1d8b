/*
 * Declares the version 5 client calls. Each takes the v6 MobileDeviceRequestParams, directly or
 * wrapped, and returns a result wrapper.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;

/**
 * The distribution service, version 5.
 */
public interface DistributionHessianClientService {

    /**
     * The only call in this interface that takes a separate unique identifier as well as the
     * params; the v4 interface has no signup call.
     */
    SignupResultWrapper signup(String uniqueIdentifier, MobileDeviceRequestParams params);

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params);

    CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo params);

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams params);

    SmsResultWrapper sendSms(MobileDeviceRequestParams params, String target, String msg);

    TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams params, String target);

    ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams params, ApplicationUsersQueryRequest request, boolean emailCodeSending);
}
