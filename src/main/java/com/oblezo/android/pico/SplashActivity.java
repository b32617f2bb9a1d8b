package com.oblezo.android.pico;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

/**
 * The launcher screen. Every "start again" path comes here. It routes by the saved state: when the app is running
 * or a login was saved (the stored app-open flag), to the main tabs; otherwise to the first login screen of the
 * branding (LoginClassification). The extras it was started with (the tab to show, a notification's message) go
 * on to the next screen.
 */
public class SplashActivity extends BaseToolbarActivity {
    private static final String TAG = "SplashActivity";

    /** The main screen with the tabs. */
    static final String MAIN_SCREEN = "com.oblezo.android.pico.login.PicoStartTab";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Intent next = new Intent();
        if (PhApp.appInit || Prefs.isAppOpen()) {
            // a saved login takes the step every login ends with: the app active and the phone started
            LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
            if (!PhApp.appInit) {
                // the CMMS client with the saved account; in the CMMS brandings a silent re-login when due starts
                // the phone when it ends
                BaseCmmsLoginActivity.initCMMS();
                if (!PicoUtils.getStringBoolean(R.string.cmms_enable) || !LoginManager.checkSilentReloginRrequirements()) {
                    PhApp.init();
                }
            }
            next.setClassName(this, MAIN_SCREEN);
        } else {
            next.setClassName(this, LoginClassification.getLoginBrandingType().getLoginActivity());
        }
        if (getIntent().getExtras() != null) {
            next.putExtras(getIntent().getExtras());
        }
        Log.d(TAG, "start " + next.getComponent().getClassName());
        startActivity(next);
        finish();
    }
}
