/*
 * Declares one callback per step of the GVT portal login, each with a SUCCESS or FAILURE state and
 * a failure id. The validation callback also carries the mobile numbers, the failure reason and
 * gec. The login result callback carries the UPC login result, and onCloseActivity asks the screen
 * to close.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.List;

/**
 * The screen of the GVT portal login: GVTLoginHandler and GVTPortalActivity report each step's result to it.
 */
public interface GVTLoginGuiListener {
    enum ResultState { SUCCESS, FAILURE }

    void onGetTokenResult(ResultState resultState, int failureId);

    void onGetClientLanguageResourcesResult(ResultState resultState, int failureId);

    void onGetNumberManipulationResourcesResult(ResultState resultState, int failureId);

    void onValidateResult(ResultState resultState, int failureId, List<String> mobileNumbers, OperationFailureReasons reason, int gec);

    void onActivateResult(ResultState resultState, int failureId);

    void onGetClrwResult(ResultState resultState, int failureId, UPCLoginActivity.LoginResult loginResult);

    void onGetPortalWebpageResult(ResultState resultState, int failureId);

    void onCloseActivity();
}
