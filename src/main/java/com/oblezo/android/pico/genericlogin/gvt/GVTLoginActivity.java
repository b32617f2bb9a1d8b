/*
 * Moves the login forward as callbacks from the GVTLoginHandler singleton arrive. onCreate
 * registers this screen and asks for the token. The texts callback then chooses between the stored
 * activation and the portal, and the portal's validation decides which phone number the activation
 * uses. Prefs link the steps: the customer id selects the activation flag and UUID, and the chosen
 * number is saved before activation runs. The progress dialog is shown before each waiting handler
 * call and hidden where a branch ends or hands control to the user or to another screen.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.List;

/**
 * The GVT login: token and texts from the CMS, then the operator's portal (GVTPortalActivity) for the
 * access token, the user's validation and the choice of the phone number, the device's activation and the login
 * result; an activated device goes straight to the login result. Success opens the main tabs.
 */
public class GVTLoginActivity extends BaseLoginActivity implements GVTLoginGuiListener {
    private static final String TAG = "GVTLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        GVTLoginHandler.getInstance().setPhoneListener(this);
        showProgressDialog();
        GVTLoginHandler.getInstance().runGetToken();
    }

    /**
     * All three must hold: a customer id, the activation flag for it, and a UUID for it. If any
     * one is missing, the user goes through the portal.
     */
    private static boolean isActivated() {
        return Prefs.getCustomerId() != null && Prefs.isActivated(Prefs.getCustomerId()) && Prefs.getUUID(Prefs.getCustomerId()) != null;
    }

    @Override
    public void onGetTokenResult(ResultState resultState, int failureId) {
        Log.d(TAG, "onGetTokenResult " + resultState);
        // The token failure uses the generic first-login error, while the later steps use
        // GVTErrorHandler.
        if (resultState == ResultState.FAILURE) {
            hideProgressDialog();
            ErrorHandler.handleFirstLoginConnectionError(this);
        }
    }

    @Override
    public void onGetClientLanguageResourcesResult(ResultState resultState, int failureId) {
        Log.d(TAG, "onGetClientLanguageResourcesResult " + resultState);
        if (resultState == ResultState.FAILURE) {
            hideProgressDialog();
            GVTErrorHandler.handleConnectionError(this);
        } else if (isActivated()) {
            // The customer's stored UUID is copied to the SP UUID before the login result is
            // fetched. The progress dialog stays up until onGetClrwResult.
            Prefs.setSPUuid(Prefs.getUUID(Prefs.getCustomerId()));
            GVTLoginHandler.getInstance().runGetClrw();
        } else {
            hideProgressDialog();
            // The phase is set before the portal screen opens.
            GVTLoginHandler.getInstance().setLastLoginPhase(GVTLoginHandler.LoginPhase.PORTAL_WEBPAGE);
            startActivity(new Intent(this, GVTPortalActivity.class));
        }
    }

    @Override
    public void onGetNumberManipulationResourcesResult(ResultState resultState, int failureId) {
        // This result is only logged and moves the flow nowhere.
        Log.d(TAG, "onGetNumberManipulationResourcesResult " + resultState);
    }

    @Override
    public void onGetPortalWebpageResult(ResultState resultState, int failureId) {
        Log.d(TAG, "onGetPortalWebpageResult " + resultState);
        // Only portal success starts validation; a portal failure does nothing here.
        if (resultState == ResultState.SUCCESS) {
            showProgressDialog();
            GVTLoginHandler.getInstance().runValidateUser();
        }
    }

    @Override
    public void onValidateResult(ResultState resultState, int failureId, List<String> mobileNumbers, OperationFailureReasons reason, int gec) {
        Log.d(TAG, "onValidateResult " + resultState + " " + failureId);
        hideProgressDialog();
        // A failure, a null list and an empty list all go to the validation error, together with
        // the reason and gec.
        if (resultState == ResultState.FAILURE || mobileNumbers == null || mobileNumbers.isEmpty()) {
            GVTErrorHandler.handleFailToValidate(this, reason, gec);
        } else if (mobileNumbers.size() == 1) {
            // With exactly one number, activation starts without asking the user.
            activate(mobileNumbers.get(0));
        } else {
            // With several numbers, the user must pick one from a dialog that cannot be cancelled.
            // For example, with two numbers, tapping the second activates numbers[1].
            final String[] numbers = mobileNumbers.toArray(new String[0]);
            new AlertDialog.Builder(this).setTitle(R.string.gvt_choose_phone_number).setCancelable(false)
                    .setItems(numbers, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activate(numbers[which]);
                        }
                    }).show();
        }
    }

    private void activate(String phoneNumber) {
        // The chosen number is stored before runActivateUser.
        Prefs.setLoginPhoneNumber(phoneNumber);
        showProgressDialog();
        GVTLoginHandler.getInstance().runActivateUser();
    }

    @Override
    public void onActivateResult(ResultState resultState, int failureId) {
        Log.d(TAG, "onActivateResult " + resultState + " " + failureId);
        // On success the progress dialog is kept up through the login result request.
        if (resultState == ResultState.SUCCESS) {
            GVTLoginHandler.getInstance().runGetClrw();
        } else {
            hideProgressDialog();
            GVTErrorHandler.handleConnectionError(this);
        }
    }

    @Override
    public void onGetClrwResult(ResultState resultState, int failureId, UPCLoginActivity.LoginResult loginResult) {
        Log.d(TAG, "onGetClrwResult " + resultState + " " + failureId + " " + loginResult);
        hideProgressDialog();
        if (resultState == ResultState.SUCCESS) {
            LoginManager.startMainScreen(this);
        } else if (loginResult == UPCLoginActivity.LoginResult.UPDATE_VERSION) {
            // A non-critical update notice is handled without leaving this screen. Other non-null
            // results go to UPCDialogActivity and this screen closes; a null result shows the
            // connection error.
            GVTErrorHandler.handleNonCriticalUpdateVersion(this);
        } else if (loginResult != null) {
            startActivity(new Intent(this, UPCDialogActivity.class).putExtra("LOGIN_RESULT", loginResult));
            finish();
        } else {
            GVTErrorHandler.handleConnectionError(this);
        }
    }

    @Override
    public void onCloseActivity() {
        // This screen closes when the listener is asked to close it.
        finish();
    }
}
