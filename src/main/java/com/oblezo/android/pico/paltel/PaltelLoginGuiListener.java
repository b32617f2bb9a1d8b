/*
 * Callbacks through which each step of the CMMS phone-number login reports back: language
 * resources, domain lookup by MDN, validation, resend, signup, login, Voca file download, user
 * lookup and device reassignment. It defines its own ResultState, separate from the generic
 * login's.
 */
package com.oblezo.android.pico.paltel;

/**
 * The screen of the CMMS phone-number login: PaltelLoginHandler reports each step's result to it.
 */
public interface PaltelLoginGuiListener {
    enum ResultState { SUCCESS, FAILURE }

    void onGetClientLanguageResourcesResult(ResultState resultState);

    void onGetDomainByMDN(ResultState resultState, int errorCode);

    void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String validationType);

    void onReSendResult(ResultState resultState, int errorCode);

    void onSignupResult(String phoneNumber, ResultState resultState, int errorCode);

    void onLoginResult(ResultState resultState, int errorCode);

    void onDownloadVocaFiles(ResultState resultState, int errorCode);

    void onGetUserByLoginResult(ResultState resultState, int errorCode);

    void onReassignDeviceResult(ResultState resultState, int errorCode);
}
