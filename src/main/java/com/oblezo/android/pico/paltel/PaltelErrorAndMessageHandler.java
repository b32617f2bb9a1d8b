/*
 * Shows the CMMS login dialogs. showError maps an ErrorType to a message and may append a code,
 * while showMessage takes a string resource directly. Both end in show, which builds the OK and
 * retry listeners and opens one dialog through PicoUtils under the connection-error title.
 */
package com.oblezo.android.pico.paltel;

import android.app.Activity;
import android.content.DialogInterface;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity.ErrorType;

/**
 * The error dialogs of the CMMS login screens: a message per failed step, with "retry" and "OK" handed to the
 * screen's callback (without a callback, only "OK", which closes the dialog).
 */
public class PaltelErrorAndMessageHandler {

    public interface ErrorButtonCallBack {
        void onRetryClick();

        void onOkClick();
    }

    public static void showError(Activity activity, ErrorType errorType, ErrorButtonCallBack callBack, int errorCode) {
        String message = activity.getString(messageOf(errorType));
        // -1 means no code; any other value is appended, so LOGIN_ERROR with code 403 reads as the
        // login message followed by " (403)".
        if (errorCode != -1) {
            message += " (" + errorCode + ")";
        }
        show(activity, message, callBack);
    }

    public static void showMessage(Activity activity, int messageRes, ErrorButtonCallBack callBack) {
        show(activity, activity.getString(messageRes), callBack);
    }

    private static int messageOf(ErrorType errorType) {
        switch (errorType) {
            case CONNECTION_ERROR:
                return R.string.connection_error_message;
            case VALIDATION_ERROR:
                return R.string.cmms_validation_error_msg;
            case SIGNUP_ERROR:
                return R.string.cmms_signup_error_msg;
            case LOGIN_ERROR:
                return R.string.cmms_login_error_msg;
            case GET_SOCIAL_ERROR:
                return R.string.cmms_get_social_error_msg;
            case DOWNLOAD_VOCA_FILES_ERROR:
                return R.string.cmms_download_error_msg;
            case VALIDATE_FIELD_ERROR:
                return R.string.upc_fields_error;
            // Every type not listed above, such as EMPTY_FIELD_ERROR, falls to the empty-field
            // message.
            default:
                return R.string.cmms_empty_field_error_msg;
        }
    }

    private static void show(Activity activity, String message, final ErrorButtonCallBack callBack) {
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callBack != null) {
                    callBack.onOkClick();
                }
            }
        };
        DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // callBack is not checked here because this listener is handed to the dialog only
                // when callBack is non-null.
                callBack.onRetryClick();
            }
        };
        // The retry listener and its label are passed only together with a callback, so a null
        // callback yields a dialog with OK alone. The title is the connection-error title for
        // every message.
        PicoUtils.createAlertDialog(activity, activity.getString(R.string.connection_error_title), message,
                callBack == null ? null : retry, callBack == null ? null : activity.getString(R.string.upc_retry),
                ok, activity.getString(R.string.upc_ok), null, null, BaseToolbarActivity.getPopUpIcon());
    }
}
