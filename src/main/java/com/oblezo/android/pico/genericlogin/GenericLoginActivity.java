/*
 * Runs the login as a chain of callbacks. onCreate registers this screen with the LoginHandler
 * singleton and asks for the token. After that, each step starts either from the user (the login
 * button, the terms' accept button) or from the handler calling back through the listener methods.
 * The progress dialog is shown before each handler call and hidden on each failure, or when the
 * form must wait for input. Remember-me, user name, domain and terms approval are written to Prefs
 * before the handler call of the step they belong to.
 */
package com.oblezo.android.pico.genericlogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * The user and password login at the CMS: LoginHandler gets the token and the texts, then either logs
 * in the remembered user or waits for the form; a first login of the user accepts the terms, activates the
 * device and fetches the login result; success opens the main tabs.
 */
public class GenericLoginActivity extends BaseLoginActivity implements LoginGuiListener {
    private static final String TAG = "GenericLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_login);
        ((CheckBox) findViewById(R.id.login_remember_cb)).setChecked(Prefs.getRememberMe());
        if (Prefs.getUsername() != null) {
            ((EditText) findViewById(R.id.login_user_et)).setText(Prefs.getUsername());
        }
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // The listener must be set before runGetToken, or the first results would not reach this
        // screen.
        LoginHandler.getInstance().setPhoneListener(this);
        showProgressDialog();
        LoginHandler.getInstance().runGetToken();
    }

    private void login() {
        // Only the user name is trimmed, so " bob " is sent as "bob" while the password is sent
        // exactly as typed.
        String user = ((EditText) findViewById(R.id.login_user_et)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.login_password_et)).getText().toString();
        // An empty field stops here, before any preference is written or any request is made.
        if (user.length() == 0 || password.length() == 0) {
            showError(getString(R.string.upc_fields_error));
            return;
        }
        // Remember-me and the user name are stored before authentication, so they are kept even
        // when the attempt then fails.
        Prefs.setRememberMe(((CheckBox) findViewById(R.id.login_remember_cb)).isChecked());
        Prefs.setUserName(user);
        if (Prefs.getDomain() == null) {
            // the user logs in at the branding's domain, the one its texts were fetched for
            Prefs.setDomain(getString(R.string.default_domain_name));
        }
        LoginHandler.getInstance().setUserName(user);
        LoginHandler.getInstance().setPassword(password);
        // This dialog stays up until showError or onGetClrwResult hides it.
        showProgressDialog();
        LoginHandler.getInstance().runAuthenticateUser();
    }

    private void showError(String message) {
        // The progress dialog is hidden first so the alert is not left under the spinner.
        hideProgressDialog();
        GUIUtils.createAlertDialog(this, getString(R.string.login_error_title), message, null, null, null,
                getString(R.string.upc_ok), android.R.drawable.ic_dialog_alert);
    }

    @Override
    public void onGetTokenResult(ResultState resultState, int failureId) {
        Log.d(TAG, "onGetTokenResult " + resultState);
        // Only failure is handled here; on success the flow continues when the texts arrive in
        // onGetClientLanguageResourcesResult.
        if (resultState == ResultState.FAILURE) {
            hideProgressDialog();
            ErrorHandler.handleFirstLoginConnectionError(this);
        }
    }

    @Override
    public void onGetClientLanguageResourcesResult(ResultState resultState, int failureId) {
        Log.d(TAG, "onGetClientLanguageResourcesResult " + resultState);
        // Texts failure shows the first-login connection error; on success the dialog stays up
        // only when a remembered user name exists.
        if (resultState == ResultState.FAILURE) {
            hideProgressDialog();
            ErrorHandler.handleFirstLoginConnectionError(this);
        } else if (!Prefs.getRememberMe() || Prefs.getUsername() == null) {
            // no remembered user: the form waits for one
            hideProgressDialog();
        }
    }

    @Override
    public void onAuthenticateResult(ResultState resultState, int failureId) {
        Log.d(TAG, "onAuthenticateResult " + resultState + " " + failureId);
        // The failure id is appended to the message, e.g. id 3 gives "... (3)". Success needs no
        // action here, since the handler's next callback moves the flow on.
        if (resultState == ResultState.FAILURE) {
            showError(getString(R.string.login_wrong_user_or_password) + " (" + failureId + ")");
        }
    }

    @Override
    public void openTCScreen() {
        // The dialog is hidden so the terms screen is visible; declining or cancelling closes this
        // login screen.
        hideProgressDialog();
        startTC(null, getString(R.string.url_fulltc), getString(R.string.login_tc_decline), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, getString(R.string.login_tc_accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The approval is recorded for the current customer id before activation runs.
                Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
                showProgressDialog();
                LoginHandler.getInstance().runActivateUser();
            }
        }, null, null, new CancleProgressDialog() {
            @Override
            public void onCancle() {
                finish();
            }
        }, true, null, false);
    }

    @Override
    public void onActivateResult(ResultState resultState, int failureId) {
        Log.d(TAG, "onActivateResult " + resultState + " " + failureId);
        if (resultState == ResultState.FAILURE) {
            showError(getString(R.string.login_activate_error) + " (" + failureId + ")");
        }
    }

    @Override
    public void onGetClrwResult(ResultState resultState, int failureId, UPCLoginActivity.LoginResult loginResult) {
        Log.d(TAG, "onGetClrwResult " + resultState + " " + failureId + " " + loginResult);
        // The dialog is hidden for every outcome, because this is the last step of the chain.
        hideProgressDialog();
        if (resultState == ResultState.SUCCESS) {
            LoginManager.startMainScreen(this);
        } else if (loginResult != null) {
            // A failed result that still carries a login result is handed to UPCDialogActivity
            // under "LOGIN_RESULT", and this screen closes. A null result instead shows an error
            // with the failure id.
            startActivity(new Intent(this, UPCDialogActivity.class).putExtra("LOGIN_RESULT", loginResult));
            finish();
        } else {
            showError(getString(R.string.login_error) + " (" + failureId + ")");
        }
    }
}
