/*
 * Callbacks through which the SBB landline login reports each step: domain list, client languages
 * and their resources, validation, resend, signup and login. Each uses the generic login's
 * ResultState, and the last four also carry an int error code.
 */
package com.oblezo.android.pico.login.sbb;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;

import java.util.List;

/**
 * The screen of the SBB landline login: SBBLoginHandler reports each step's result to it.
 */
public interface SBBLoginGuiListener {
    void onGetDomainList(ResultState resultState, List<DomainListObject> domains);

    void onRetrieveClientLanguagesResult(ResultState resultState);

    void onGetClientLanguageResourcesResult(ResultState resultState);

    void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String validationMethod);

    void onReSendResult(ResultState resultState, int errorCode);

    void onSignupResult(String phoneNumber, ResultState resultState, int errorCode);

    void onLoginResult(ResultState resultState, int errorCode);
}
