package com.oblezo.android.pico.login;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import java.util.Locale;

/**
 * The base of the CMMS login screens (phone number and SMS code, or user and password): starts the CMMS client
 * from the settings, shows the errors of each step, logs in offline on the stored login result when there is no
 * network, and opens the main tabs once logged in.
 */
public class BaseCmmsLoginActivity extends BaseLoginActivity {
    private static final String TAG = "BaseCmmsLoginActivity";

    public enum ValidationMethod { GENERIC, USER_PASS }

    public enum ErrorType {
        CONNECTION_ERROR, VALIDATION_ERROR, SIGNUP_ERROR, LOGIN_ERROR, GET_SOCIAL_ERROR, DOWNLOAD_VOCA_FILES_ERROR,
        VALIDATE_FIELD_ERROR, EMPTY_FIELD_ERROR
    }

    /**
     * Starts the CMMS client on the servers of R.array.cmms_urls with the stored credentials, if any.
     */
    public static void initCMMS() {
        Context context = AndroidAdapter.getContext();
        int version = DeviceUtils.getVersion(context, 0);
        CmmsApi.init(context, context.getResources().getStringArray(R.array.cmms_urls), context.getString(R.string.cmms_client_id),
                Locale.getDefault().toString(), version, version, Build.VERSION.SDK_INT, context.getString(R.string.vendor),
                Build.MODEL, PicoUtils.getIMEI(context), true, context.getString(R.string.BUILD_NUMBER_RES), false,
                context.getString(R.string.desktop_name));
    }

    /** The way a new user proves the number or account (R.string.cmms_validation_method). */
    public static ValidationMethod getValidationMethod() {
        return ValidationMethod.valueOf(AndroidAdapter.getContext().getString(R.string.cmms_validation_method));
    }

    /**
     * Without a network, a user who logged in before goes on with the stored login result: true when it did.
     */
    protected boolean checkOfflineMode() {
        if (NetworkUtils.isConnectedToNetwork(this) || !Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
            return false;
        }
        BCombinedLoginResultWrapper clrw = new OfflineMode(null).readClrw();
        if (clrw == null) {
            return false;
        }
        Log.d(TAG, "offline login");
        LoginManager.setClrw(clrw);
        LoginManager.loginMethod = LoginClassification.LoginMethod.OFFLINE_LOGIN;
        startMainActivity();
        return true;
    }

    public void handleErrors(ErrorType errorType) {
        handleErrors(errorType, null, -1);
    }

    public void handleErrors(ErrorType errorType, PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack, int errorCode) {
        hideProgressDialog();
        PaltelErrorAndMessageHandler.showError(this, errorType, callBack, errorCode);
    }

    /** Login refused: the user's credentials are not valid (CMMS error 5). */
    public void handleLoginError5(PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack) {
        hideProgressDialog();
        PaltelErrorAndMessageHandler.showMessage(this, R.string.cmms_login_error5_msg, callBack);
    }

    /** Login refused: the user is not known (CMMS error 13). */
    public void handleLoginError13(PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack) {
        hideProgressDialog();
        PaltelErrorAndMessageHandler.showMessage(this, R.string.cmms_login_error13_msg, callBack);
    }

    /** Keeps the fields of the screen just set above the soft keyboard. */
    protected void fixLayout() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    protected void startMainActivity() {
        LoginManager.startMainScreen(this);
    }

    /**
     * The terms screen: the text with its buttons, or the page of termsAndConditionsUrl when one is given.
     */
    public void startTC(String dialogTitle, String text, String button1Text, View.OnClickListener button1ClickListener,
            String button2Text, View.OnClickListener button2ClickListener, String button3Text,
            View.OnClickListener button3ClickListener, CancleProgressDialog cancleDialog, boolean shouldFinishOnDone,
            String termsAndConditionsUrl, boolean supportPendingDialog) {
        boolean showWebPage = termsAndConditionsUrl != null;
        startTC(dialogTitle, showWebPage ? termsAndConditionsUrl : text, button1Text, button1ClickListener, button2Text,
                button2ClickListener, button3Text, button3ClickListener, cancleDialog, showWebPage, (RedirectAction) null, showWebPage);
    }
}
