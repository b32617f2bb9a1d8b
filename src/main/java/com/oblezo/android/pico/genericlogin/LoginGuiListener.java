package com.oblezo.android.pico.genericlogin;

import com.oblezo.android.pico.login.UPCLoginActivity;

/**
 * The screen of the user/password login (CMS): LoginHandler reports each step's result to it.
 */
public interface LoginGuiListener {
    enum ResultState { SUCCESS, FAILURE }

    void onGetTokenResult(ResultState resultState, int failureId);

    void onGetClientLanguageResourcesResult(ResultState resultState, int failureId);

    void onAuthenticateResult(ResultState resultState, int failureId);

    void openTCScreen();

    void onActivateResult(ResultState resultState, int failureId);

    void onGetClrwResult(ResultState resultState, int failureId, UPCLoginActivity.LoginResult loginResult);
}
