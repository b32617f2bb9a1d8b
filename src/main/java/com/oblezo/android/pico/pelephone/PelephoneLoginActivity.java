/*
 * Runs the Pelephone sign-in as a chain of callbacks from the SBBLoginHandler singleton. onCreate
 * registers this activity as the handler's listener and asks for the client languages. That result
 * asks for the language texts, and their result either logs in at once, when Prefs2 CMMS_LOGGED_IN
 * is set, or opens the validation screen. Validation success opens the signup screen, and signup
 * success runs the login. The login result sets or clears CMMS_LOGGED_IN, then starts the main
 * activity on success or returns to validation on failure. Each request shows the progress dialog
 * first, and the screen switches and the login and resend results hide it.
 */
package com.oblezo.android.pico.pelephone;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.sbb.SBBLoginGuiListener;
import com.oblezo.android.pico.login.sbb.SBBLoginHandler;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.util.List;
import java.util.Locale;

/**
 * The Pelephone login: the landline login of SBBLoginHandler (which keeps the Pelephone user name). A new user
 * gives the landline and mobile numbers and the pass key, gets a code by SMS and signs up with it; a known user
 * logs in at once. showInPopup lets the "Pelephone in" tutorial show.
 */
public class PelephoneLoginActivity extends BaseCmmsLoginActivity implements SBBLoginGuiListener {
    private static final String TAG = "PelephoneLoginActivity";

    public static boolean showInPopup = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        initCMMS();
        // Registered before the first request so that every result reaches this screen; the
        // handler is a singleton that outlives the activity.
        SBBLoginHandler.getInstance().setLoginGuiListener(this);
        showProgressDialog();
        // Starts the chain: its result arrives in onRetrieveClientLanguagesResult.
        SBBLoginHandler.getInstance().runRetrieveClientLanauges();
    }

    @Override
    protected void onDestroy() {
        // Unhooks the destroyed activity from the singleton handler, so later results don't reach
        // a dead screen and the handler no longer holds a reference to it.
        SBBLoginHandler.getInstance().setLoginGuiListener(null);
        super.onDestroy();
    }

    private void validateScreen() {
        hideProgressDialog();
        setContentView(R.layout.paltel_login_validate);
        // no country or provider to pick here: their groups stay hidden, as in CMMSLoginActivity without them
        findViewById(R.id.country_selection_layout).setVisibility(View.GONE);
        findViewById(R.id.cell_provider_selection_layout).setVisibility(View.GONE);
        findViewById(R.id.validate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String landline = text(R.id.paltel_number_et);
                String mobile = text(R.id.mobile_number_et);
                // Only the two numbers are required; the pass key is sent as typed, even when
                // empty.
                if (landline.length() == 0 || mobile.length() == 0) {
                    handleErrors(ErrorType.EMPTY_FIELD_ERROR);
                    return;
                }
                showProgressDialog();
                // The country comes from the app's resources and the language from the device
                // locale (for example "en"); "SMS" asks for the code by text message, and the
                // result comes back in onValidateResult.
                SBBLoginHandler.getInstance().runValidate(landline, mobile, text(R.id.mobile_pass_key_et),
                        getString(R.string.cmms_country), Locale.getDefault().getLanguage(), "SMS");
            }
        });
    }

    private void signupScreen() {
        hideProgressDialog();
        setContentView(R.layout.paltel_login_signup);
        findViewById(R.id.signup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = text(R.id.signup_et);
                if (code.length() == 0) {
                    handleErrors(ErrorType.EMPTY_FIELD_ERROR);
                    return;
                }
                showProgressDialog();
                // The result comes back in onSignupResult.
                SBBLoginHandler.getInstance().runSignup(code);
            }
        });
        findViewById(R.id.resend_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                // Asks for the SMS code again; onReSendResult only reports a failure, and the user
                // stays on this screen either way.
                SBBLoginHandler.getInstance().runResendCode();
            }
        });
    }

    private String text(int id) {
        // Every field read here is trimmed, so a field of spaces counts as empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onGetClientLanguageResourcesResult(ResultState resultState) {
        Log.d(TAG, "onGetClientLanguageResourcesResult " + resultState);
        // On failure the retry button asks again only for the language texts, not for the language
        // list; OK closes the app.
        if (resultState == ResultState.FAILURE) {
            handleErrors(ErrorType.CONNECTION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    SBBLoginHandler.getInstance().runGetClientLanguageResources();
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            }, -1);
        } else if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
            // An earlier successful login skips the validation and signup screens and logs in at
            // once.
            SBBLoginHandler.getInstance().runLogin();
        } else {
            validateScreen();
        }
    }

    @Override
    public void onGetDomainList(ResultState resultState, List<DomainListObject> domains) {
    }

    @Override
    public void onRetrieveClientLanguagesResult(ResultState resultState) {
        // the domain's languages (the settings' language list) kept or not, the texts follow
        SBBLoginHandler.getInstance().runGetClientLanguageResources();
    }

    @Override
    public void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String validationMethod) {
        Log.d(TAG, "onValidateResult " + resultState + " " + errorCode);
        if (resultState == ResultState.SUCCESS) {
            // The code is on its way by SMS, and the signup screen takes it.
            signupScreen();
        } else {
            handleErrors(ErrorType.VALIDATION_ERROR, null, errorCode);
        }
    }

    @Override
    public void onReSendResult(ResultState resultState, int errorCode) {
        hideProgressDialog();
        if (resultState == ResultState.FAILURE) {
            handleErrors(ErrorType.VALIDATION_ERROR, null, errorCode);
        }
    }

    @Override
    public void onSignupResult(String phoneNumber, ResultState resultState, int errorCode) {
        Log.d(TAG, "onSignupResult " + resultState + " " + errorCode);
        if (resultState == ResultState.SUCCESS) {
            // Once signup succeeds, the login runs at once, and its result arrives in
            // onLoginResult.
            SBBLoginHandler.getInstance().runLogin();
        } else {
            handleErrors(ErrorType.SIGNUP_ERROR, null, errorCode);
        }
    }

    @Override
    public void onLoginResult(ResultState resultState, int errorCode) {
        Log.d(TAG, "onLoginResult " + resultState + " " + errorCode);
        hideProgressDialog();
        if (resultState == ResultState.SUCCESS) {
            // Remembered so that the next start goes straight to login from
            // onGetClientLanguageResourcesResult.
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            startMainActivity();
        } else {
            // Cleared so that the next start shows validation again instead of retrying this
            // login; the validation screen also opens now.
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, false);
            handleErrors(ErrorType.LOGIN_ERROR, null, errorCode);
            validateScreen();
        }
    }
}
