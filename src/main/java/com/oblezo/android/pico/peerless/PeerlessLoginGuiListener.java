package com.oblezo.android.pico.peerless;

/**
 * The screen of the Peerless (IMEI) login: PeerlessLoginHandler reports each step's result to it.
 */
public interface PeerlessLoginGuiListener {
    enum ResultState { SUCCESS, FAILURE }

    void onGetClientLanguageResourcesResult(ResultState resultState);

    void onGetUserCredantials(ResultState resultState, int errorCode);

    void onGetUserByLogin(ResultState resultState, int errorCode);

    void onLoginResult(ResultState resultState, int errorCode);

    void onSilentLoginResult(ResultState resultState, int errorCode);
}
