/*
 * Reacts to CMS keep-alive results and drives the reset-and-login recovery. The keepAliveResult
 * callback treats a second authorization failure as a password change and shows a popup that signs
 * the user off on OK; otherwise it acts on the type of the first server message: sign-off,
 * reset-and-login or configuration reload. Reset-and-login starts ResetAndLoginTask through the
 * activity's handler; the task resets the service, unregisters the SIP phone, logs in again and
 * then shows a success, retry or exit popup. UI work goes through getCurrentActivity and is
 * skipped when no activity is found.
 */
package com.oblezo.android.pico.cms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.List;

public class CmsKeepAliveManager {

    private static final String TAG = "CmsKeepAliveManager";

    /**
     * When invoked from CmsKeepAlive, a null result means both keep-alive attempts returned null,
     * and it is only logged.
     */
    public static CmsKeepAlive.KeepAliveResult keepAliveResult =  new CmsKeepAlive.KeepAliveResult() {
        @Override
        public void onKeepAliveResult(BKeepAliveResultWrapper retVal) {
            if (retVal != null) {
                List<BClientMessage> msgs = retVal.getMsg();
                // This check comes first, so any messages that arrive together with an
                // authorization failure are ignored.
                if (retVal.getFr() == OperationFailureReasons.AUTHORIZATION_REQUIRED){ // Second 401
                    Log.d(TAG,"CMS KeepAlive second AUTHORIZATION_REQUIRED simulate SIGN_OFF");
                    handlePasswordChangedPopup();
                }
                else {
                    // A failure reason other than NONE is only logged; the messages are still
                    // processed.
                    if (retVal.getFr() != OperationFailureReasons.NONE){
                        Log.w(TAG,"CMS KeepAlive OperationFailureReasons: "+retVal.getFr().getMessage());
                    }
                    if (msgs != null && !msgs.isEmpty()){
                        // Only the first message decides the action; further messages and other
                        // message types are ignored.
                        BClientMessage.ClientMessageTypes messageTypes = msgs.get(0).getMessageType();
                        switch (messageTypes) {
                            case SIGN_OFF:
                                Log.d(TAG,"CMS KeepAlive SIGN_OFF");
                                LoginManager.signOffClient(false);
                                break;
                            case RESET_AND_LOGIN:
                                Log.d(TAG,"CMS KeepAlive RESET_AND_LOGIN");
                                resetAndLogin();
                                break;
                            case RELOAD_CONFIGURATION:
                                Log.d(TAG, "CMS KeepAlive RELOAD_CONFIGURATION");
                                reloadCmsConfiguration();
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        Log.d(TAG,"CMS KeepAlive 200 OK");
                    }

                }
            } else {
                Log.w(TAG,"CMS KeepAlive was unsuccessful");
            }
        }
    };

    /**
     * Static, so every ResetAndLoginTask waits and notifies on the same monitor.
     */
    private static final Object waitFlag = new Object();

    /**
     * Accounts are cleared before the phone thread is reinitialised; any exception stops the
     * sequence and returns false, and true is returned otherwise.
     */
    public static boolean reloadCmsConfiguration(){
        try {
            MVPhoneCommands.clearAccounts();
            PhApp.reinitPhoneThread(AndroidAdapter.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "reloadCmsConfiguration error: " +e);
            return false;
        }
        return true;
    }

    /**
     * The dialog is posted to the activity's handler because this is reached from the keep-alive
     * callback, which CmsKeepAlive runs on its Timer thread. Sign-off happens only when OK is
     * tapped, so with no activity found nothing is shown and the user stays signed in. The
     * activity must be a BaseToolbarActivity or the cast fails.
     */
    public static void handlePasswordChangedPopup() {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                LoginManager.signOffClient(true);
            }
        };
        final Activity activity = getCurrentActivity();
        if (activity == null){
            return;
        }
        final String title = activity.getString(R.string.keep_alive_password_change_error_popup_title);
        final String text = activity.getString(R.string.keep_alive_password_change_error_popup_msg);
        ((BaseToolbarActivity) activity).handler.post(new Runnable() {
            @Override
            public void run() {
                GUIUtils.createAlertDialog(activity,title,text, okButton,activity.getString(R.string.keep_alive_password_change_error_popup_ok), null, null, BaseToolbarActivity.getPopUpIcon());
            }
        });
    }

    /**
     * AsyncTask.execute must run on the UI thread, so the toast and the task start are posted
     * through the activity's handler instead of running on the calling thread. The argument 1
     * marks the first attempt, which onPostExecute uses to offer one retry.
     */
    public static void resetAndLogin() {
        final Activity activity = getCurrentActivity();
        if (activity == null) return;
        ((BaseToolbarActivity) activity).handler.post(new Runnable() {
            @Override
            public void run() {
                GUIUtils.createToast(activity, activity.getString(R.string.keep_alive_reset_and_login_toast));
                new ResetAndLoginTask().execute(1); // 1 - reset counter
            }
        });
    }

    /**
     * Falls back to the previous activity when no current one is recorded; it may still return
     * null, which every caller checks before showing UI.
     */
    public static Activity getCurrentActivity(){
        Activity activity = PhApp.getCurrentActivity();
        if (activity == null) {
            activity = PhApp.getPreviousActivity();
        }
        Log.d(TAG,"getCurrentActivity Activity: "+activity);
        return activity;
    }

    /**
     * dsr and clrw are written in doInBackground and read in onPostExecute; a null dsr, or one
     * with a failure reason, means the reset did not succeed.
     */
    private static class ResetAndLoginTask extends AsyncTask<Integer, Void, Void> {

        private int resetCounter;
        BCombinedLoginResultWrapper clrw = null;
        ReactivateServiceResultWrapper dsr = null;
        private ProgressDialog pd;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The progress dialog is dismissed before any popup; it is null when onPreExecute
            // found no activity, and errors while cancelling are ignored.
            if (pd != null) {
                try {
                    pd.cancel();
                } catch (Exception e) {
                }
            }
            // The reset must succeed first; then the login result, or the last CMS error when
            // login returned null, decides. Device or service locked, service disabled, user
            // missing or user locked show the exit popup with automatic sign-in kept; any other
            // failure shows it with the customer deactivated; NONE applies the login and reports
            // success.
            if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE){
                if (clrw == null){
                    Log.d(TAG,  "clrw == null");
                    BCmsError error =  CmsWrapper.getLastErrorFromCMS();
                    if (error != null){
                        Log.d(TAG, "clrw error == " + error.getFailureReason());
                    }
                    else{
                        Log.d(TAG, "clrw error == null");
                    }
                    // With no error recorded the else branch runs, so the customer is deactivated.
                    if(error != null && (error.getFailureReason() == OperationFailureReasons.DEVICE_LOCKED ||
                            error.getFailureReason() == OperationFailureReasons.SERVICE_IS_DISABLED ||
                            error.getFailureReason() == OperationFailureReasons.SERVICE_LOCKED ||
                            error.getFailureReason() == OperationFailureReasons.USER_DOES_NOT_EXIST ||
                            error.getFailureReason() == OperationFailureReasons.USER_IS_LOCKED)){
                        handleResetSecondFailurePopup(true);
                    }
                    else {
                        handleResetSecondFailurePopup(false);
                    }
                }
                else{
                    if (clrw.getFr() == OperationFailureReasons.DEVICE_LOCKED ||
                            clrw.getFr() == OperationFailureReasons.SERVICE_IS_DISABLED ||
                            clrw.getFr() == OperationFailureReasons.SERVICE_LOCKED ||
                            clrw.getFr() == OperationFailureReasons.USER_DOES_NOT_EXIST ||
                            clrw.getFr() == OperationFailureReasons.USER_IS_LOCKED){
                        handleResetSecondFailurePopup(true);
                    }
                    else if(clrw.getFr() != OperationFailureReasons.NONE){
                        handleResetSecondFailurePopup(false);
                    }
                    else{
                        // The login result is stored on LoginManager before reset uses it and
                        // before the GUI is told that the login state changed.
                        LoginManager.clrw = clrw;
                        LoginManager.reset(clrw);
                        handleResetSuccessPopup();
                        CallBackHandler.loginStateChangedGUI();
                    }
                }
            }
            else{ // Allow only 1 reset attempt, if fails - show popup
                // Example: the first run fails with resetCounter 1, so the retry popup starts a
                // task with 2; if that fails too, the exit popup is shown with automatic sign-in
                // kept.
                if (resetCounter == 1){
                    handleResetFirstFailurePopup();
                }
                else
                {
                    handleResetSecondFailurePopup(true);
                }
            }
        }

        /**
         * Called from onPostExecute on the UI thread; the retry starts a new task, since an
         * AsyncTask instance can run only once.
         */
        public void handleResetFirstFailurePopup() {
            DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    new ResetAndLoginTask().execute(2); // 2 - reset counter
                }
            };
            final Activity activity = getCurrentActivity();
            if (activity == null) return;
            final String title = activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_title);
            final String text = activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_msg);
            GUIUtils.createAlertDialog(activity,title,text, retryButton,activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_retry), null, null, BaseToolbarActivity.getPopUpIcon());
        }

        /**
         * On OK, deactivation (only when automatic sign-in is not wanted) comes before the
         * activities are killed and the application closed, and SplashActivity is then started
         * from the captured activity. Any exception in that sequence is printed and the remaining
         * steps are skipped.
         */
        public void handleResetSecondFailurePopup(final boolean tryToSignInAutomatically) {
            final Activity activity = getCurrentActivity();
            if (activity == null) return;
            DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    try {
                        if (!tryToSignInAutomatically){
                            Prefs.setActivated(Prefs.getCustomerId(),false);
                        }
                        LogoutManager.killAllActivities();
                        LogoutManager.closeApplication(true, false);
                        activity.startActivity(new Intent(activity, SplashActivity.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            final String title = activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_title);
            final String text = activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_msg);
            GUIUtils.createAlertDialog(activity, title, text, okButton, activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_ok), null, null, BaseToolbarActivity.getPopUpIcon());
        }

        /**
         * Informational only; OK just closes the dialog.
         */
        public void handleResetSuccessPopup() {
            DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            };
            final Activity activity = getCurrentActivity();
            if (activity == null) return;
            final String title = activity.getString(R.string.reset_success_popup_title);
            final String text = activity.getString(R.string.reset_success_popup_msg);
            GUIUtils.createAlertDialog(activity, title, text, okButton, activity.getString(R.string.reset_success_popup_ok), null, null, BaseToolbarActivity.getPopUpIcon());
        }

        /**
         * The non-cancelable dialog blocks the user until onPostExecute dismisses it; pd stays
         * null when there is no activity.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = getCurrentActivity();
            if (activity == null) return;
            pd = new ProgressDialog(activity);
            pd.setMessage(activity.getResources().getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(activity.getResources().getString(R.string.progress_dialog_connection_title));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            try {
                resetCounter = integers[0];
                // The token result is not used; the call only has to run before resetService, and
                // everything after the reset depends on it succeeding.
                CmsWrapper.getToken();
                dsr = CmsWrapper.resetService(Prefs.getCustomerId());
                if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE){
                    // A value of -1 from the attribute falls back to
                    // LogoutManager.sipUnregisterTimeout.
                    int unregisterTimeout =  CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT) == -1  ?  LogoutManager.sipUnregisterTimeout
                            :CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT);

                    Log.d(TAG, "unregisterTimeout " + unregisterTimeout);
                    // One-element array so the callback can set the flag from inside the anonymous
                    // Runnable; it is read and written only while holding waitFlag.
                    final boolean[] unregistered = {false};
                    MVPhoneCommands.setLogoutCallback(unregisterTimeout, new Runnable() {
                        public void run() {
                            synchronized (waitFlag) {
                                Log.d("BBB", "Notify");
                                unregistered[0] = true;
                                waitFlag.notifyAll();
                            }
                        }
                    });
                    MVPhoneCommands.logout(); // Unregister
                    // Checking the flag under the monitor covers the callback firing before this
                    // block, which would otherwise leave wait running for the full timeout.
                    synchronized (waitFlag) {
                        try {
                            Log.d("BBB", "Before Wait");
                            // Waits at most 15000 ms, unless the unregister callback has already
                            // fired.
                            if (!unregistered[0]) {
                                waitFlag.wait(15000);
                            }
                        } catch (InterruptedException e) {
                            Log.d("BBB", "Thread interrupted");
                        }
                        Log.d("BBB", "After Wait");
                        // Login runs the same way whether unregistering finished, timed out or was
                        // interrupted; since it runs inside the synchronized block, a late
                        // callback waits until login returns.
                        clrw = CmsWrapper.combinedLogin();
                    }
                }
            } catch (Throwable t) {
            }
            // Any Throwable is swallowed, and dsr and clrw keep what was assigned before it, so a
            // failure inside resetService leaves dsr null and onPostExecute treats it as a failed
            // reset.
            return null;
        }
    }
}
