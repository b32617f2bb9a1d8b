/*
 * Drives the Peerless CMMS login screen through PeerlessLoginHandler, which calls back into this
 * activity. Unless an error came in, onCreate starts loading the client language resources. Their
 * result leads straight to a login when CMMS_LOGGED_IN is set, and otherwise to a credential
 * lookup by IMEI, whose failure leaves the number-and-password form for the user. Every successful
 * lookup ends in runLogin, and onLoginResult records the outcome in CMMS_LOGGED_IN before opening
 * the main screen or showing the error.
 */
package com.oblezo.android.pico.peerless;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

/**
 * The Peerless login at the CMMS: the device's IMEI finds the user's credentials; where it does not, the user
 * gives the phone number and password. A failed silent login opens this screen with the error (extra "ERROR").
 */
public class PeerlessLoginActivity extends BaseCmmsLoginActivity implements PeerlessLoginGuiListener {
    private static final String TAG = "PeerlessLoginActivity";

    /**
     * Used by the error dialog that offers retry. Retry reruns the sequence from the
     * language-resources step; OK leaves the app with the CLOSED state and kills the process.
     */
    private final PaltelErrorAndMessageHandler.ErrorButtonCallBack retry = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
        @Override
        public void onRetryClick() {
            showProgressDialog();
            PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
        }

        @Override
        public void onOkClick() {
            LogoutManager.closeApplication(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_login);
        findViewById(R.id.login_remember_cb).setVisibility(View.GONE);
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is trimmed but the password is taken as typed, so leading or trailing
                // spaces stay part of it.
                String phone = ((EditText) findViewById(R.id.login_user_et)).getText().toString().trim();
                String password = ((EditText) findViewById(R.id.login_password_et)).getText().toString();
                // An empty number or password is reported without any request being sent.
                if (phone.length() == 0 || password.length() == 0) {
                    handleErrors(ErrorType.EMPTY_FIELD_ERROR);
                    return;
                }
                showProgressDialog();
                PeerlessLoginHandler.getInstance().runGetUserByLogin(phone, password);
            }
        });
        initCMMS();
        // Registered before any request starts, so every result has a screen to reach; onDestroy
        // clears it again.
        PeerlessLoginHandler.getInstance().setLoginGuiListener(this);
        int error = getIntent().getIntExtra("ERROR", -1);
        // A passed error code is shown at once, and the method returns before the language
        // resources are loaded, so no automatic login is tried.
        if (error != -1) {
            handleErrors(ErrorType.LOGIN_ERROR, null, error);
            return;
        }
        showProgressDialog();
        PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
    }

    @Override
    protected void onDestroy() {
        PeerlessLoginHandler.getInstance().setLoginGuiListener(null);
        super.onDestroy();
    }

    @Override
    public void onGetClientLanguageResourcesResult(ResultState resultState) {
        Log.d(TAG, "onGetClientLanguageResourcesResult " + resultState);
        if (resultState == ResultState.FAILURE) {
            // This is the only failure that passes the retry callback; the other handleErrors
            // calls in this screen pass null.
            handleErrors(ErrorType.CONNECTION_ERROR, retry, -1);
        } else if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
            PeerlessLoginHandler.getInstance().runLogin();
        } else {
            PeerlessLoginHandler.getInstance().runGetUserCredentials(PicoUtils.getIMEI(this));
        }
    }

    @Override
    public void onGetUserCredantials(ResultState resultState, int errorCode) {
        Log.d(TAG, "onGetUserCredantials " + resultState + " " + errorCode);
        if (resultState == ResultState.SUCCESS) {
            PeerlessLoginHandler.getInstance().runLogin();
        } else {
            // the IMEI is not known: the user logs in with number and password
            hideProgressDialog();
        }
    }

    @Override
    public void onGetUserByLogin(ResultState resultState, int errorCode) {
        Log.d(TAG, "onGetUserByLogin " + resultState + " " + errorCode);
        if (resultState == ResultState.SUCCESS) {
            PeerlessLoginHandler.getInstance().runLogin();
        } else {
            handleErrors(ErrorType.VALIDATION_ERROR, null, errorCode);
        }
    }

    @Override
    public void onLoginResult(ResultState resultState, int errorCode) {
        Log.d(TAG, "onLoginResult " + resultState + " " + errorCode);
        hideProgressDialog();
        if (resultState == ResultState.SUCCESS) {
            // Setting the flag lets the next language-resources result log in directly instead of
            // looking up the IMEI. A failure clears it, so the lookup runs again.
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            startMainActivity();
        } else {
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, false);
            handleErrors(ErrorType.LOGIN_ERROR, null, errorCode);
        }
    }

    @Override
    public void onSilentLoginResult(ResultState resultState, int errorCode) {
        // Only logged; this screen takes no action on a silent-login result.
        Log.d(TAG, "onSilentLoginResult " + resultState + " " + errorCode);
    }
}
