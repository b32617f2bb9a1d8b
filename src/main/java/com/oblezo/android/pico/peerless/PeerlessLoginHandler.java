/*
 * Runs the app's login steps against CmmsApi through one shared handler whose run methods each
 * start an AsyncTask: network calls happen in doInBackground, and results are reported on the main
 * thread through a single optional PeerlessLoginGuiListener. Nothing here chains the phases
 * together; each run method starts one task, and the listener callback is where a caller learns
 * the outcome and picks the next step. The silent login instead does the language fetch, an
 * optional device reassignment and the login in one background pass. Both login paths store the
 * parsed login result, the device id, the error-code reset and the login timestamps in
 * Prefs/Prefs2, and a 401 from the server sends the user to the password-login exit.
 */
package com.oblezo.android.pico.peerless;

import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.peerless.PeerlessLoginGuiListener.ResultState;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import org.json.JSONException;

public class PeerlessLoginHandler {
    private static final String TAG = "PeerlessLoginHandler";
    /**
     * Lazily created by getInstance; no other code here assigns it.
     */
    private static PeerlessLoginHandler instance = null;
    /**
     * Written by the run methods and logged; runSilentLogin does not change it.
     */
    private LoginPhase lastLoginPhase;
    /**
     * The only receiver of results; every callback site checks it for null, and several paths
     * behave differently when no listener is set.
     */
    private PeerlessLoginGuiListener loginGuiListener;

    /**
     * Shared by the run methods and the tasks: runGetUserCredentials and runSilentLogin store it,
     * and GetUserCredentialsTask reads it when its background work runs, so a later call can
     * replace it before an earlier task uses it.
     */
    private String imei;
    private String pushToken;

    private PeerlessLoginHandler() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two handlers.
     */
    public static synchronized PeerlessLoginHandler getInstance() {
        if (instance == null) {
            instance = new PeerlessLoginHandler();
        }
        return instance;
    }

    /**
     * Passing null detaches the GUI; LoginTask on a 401 then calls the password-login exit, and a
     * failed silent login opens PeerlessLoginActivity itself.
     */
    public void setLoginGuiListener(PeerlessLoginGuiListener loginGuiListener) {
        this.loginGuiListener = loginGuiListener;
    }


    /**
     * The run methods here set only the first four values.
     */
    public enum LoginPhase {
        RETRIEVE_STRINGS, GET_USER_CREDANTIALS, GET_USER_BY_LOGIN, LOGIN, UPDATE_PUSH_TOKEN, CHECK_ADDRESS_BOOK_RECORDS
    }

    /**
     * True from the start of a silent login's background work until its onPostExecute clears it,
     * which happens after the 401 check.
     */
    public boolean isSilent() {
        return silent;
    }

    private void setSilent(boolean silent) {
        this.silent = silent;
    }

    private boolean silent;


    /**
     * Decides whether to report an update, and records it in Prefs and UpdateManager when it does;
     * returns null when no update should be shown. It is static and reads only the wrapper and
     * Prefs, so both login tasks share it.
     */
    public static BezeqLoginActivity.LoginCMSResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
        boolean criticalUpdate = clrw.isCu();
        boolean updateAvailable = clrw.isUa();
        String updateLink = clrw.getUl();
        String updateVersionMsg = clrw.getUvfi();
        Log.d(TAG, "updateAvailable: " + updateAvailable);
        Log.d(TAG, "updateLink: " + updateLink);
        Log.d(TAG, "updateVersionName: " + updateVersionMsg);
        // Example: ua is true, the stored message is "A" and the server sends "B", so the messages
        // differ and the update is reported even if the display flag is false. If the messages
        // match, it is reported only when the display flag is already set or the update is
        // critical. When ua is false, the result is always null.
        if (updateAvailable && (!Prefs.getLastUpdateVersionMsg().equals(updateVersionMsg) || Prefs.getDisplayUpdateVersionMsg() || criticalUpdate)) {
            Log.d(TAG, "update available");
            // The display flag is set on every report, so later logins keep reporting the same
            // message until something else clears the flag.
            Prefs.setDisplayUpdateVersionMsg(true);
            Prefs.setLastUpdateVersionMsg(updateVersionMsg);
            UpdateManager.getInstance().setUpdateVersionLink(updateLink);
            return criticalUpdate ? BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION : BezeqLoginActivity.LoginCMSResult.UPDATE_VERSION;
        } else {
            return null;
        }
    }

    public void runGetClientLanguageResources() {
        lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        // A new task is created on each call, because an AsyncTask instance can be executed only
        // once.
        new RetrieveStringsTask().execute();
    }

    /**
     * imei is stored before execute so that the background thread sees it.
     */
    public void runGetUserCredentials(String imei) {
        lastLoginPhase = LoginPhase.GET_USER_CREDANTIALS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        this.imei = imei;
        new GetUserCredentialsTask().execute();
    }

    /**
     * The credentials go into the task itself, not into handler fields.
     */
    public void runGetUserByLogin(String phoneNumber, String password) {
        lastLoginPhase = LoginPhase.GET_USER_BY_LOGIN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new GetUserByLoginTask(phoneNumber, password).execute();
    }


    public void runLogin() {
        lastLoginPhase = LoginPhase.LOGIN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new LoginTask().execute();
    }

    /**
     * Same as calling the two-argument form with reassignDevice false.
     */
    public void runSilentLogin(String imei) {
        runSilentLogin(imei, false);
    }

    /**
     * Does not set lastLoginPhase; it marks its state through the silent flag instead.
     */
    public void runSilentLogin(String imei, boolean reassignDevice) {
        Log.d(TAG, "LoginPhase: " + "silent login");

        this.imei = imei;
        new SilentLoginTask(reassignDevice).execute();
    }

    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set on the worker thread and read in onPostExecute; AsyncTask makes writes from
         * doInBackground visible to onPostExecute.
         */
        private ClientLanguageResourceResultWrapper clrrw;
        private int errorCode = -1;

        @Override
        protected Void doInBackground(Void... voids) {
            // Requests resources for the language id and version currently held by
            // ResourceManager.
            clrrw = CmmsApi.getClientLanguageResource(null, ResourceManager.getInstance().getLanguageID(), "Android"
                    , String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ResultState resultState;
            // A null wrapper or a false operation result is the only FAILURE case.
            if (clrrw != null && clrrw.isOperationResult()) {
                // Any other failure reason still counts as SUCCESS, but no new file is parsed.
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlParser xmlParser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    xmlParser.parse(clrrw.getLanguageCode());
                }
                resultState = ResultState.SUCCESS;
            } else {
                resultState = ResultState.FAILURE;
            }
            Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);


            if (loginGuiListener != null) {
                loginGuiListener.onGetClientLanguageResourcesResult(resultState);
            }
        }
    }

    private class GetUserCredentialsTask extends AsyncTask<Void, Void, Void> {

        private int errorCode = -1;
        /**
         * Defaults to false, so any exception leads to FAILURE.
         */
        private boolean res;

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // The boolean result of the call alone decides success.
                res = CmmsApi.getUserCredentials(imei);
            } catch (JsonManagerException e) {
                errorCode = e.getErrorCode();
                Log.e(TAG, "GetUserCredentialsTask", e);
            } catch (JSONException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ResultState resultState;
            if (!res) {
                resultState = ResultState.FAILURE;
            } else {
                resultState = ResultState.SUCCESS;
            }

            if (loginGuiListener != null) {
                loginGuiListener.onGetUserCredantials(resultState, errorCode);
            }
        }
    }

    private class GetUserByLoginTask extends AsyncTask<Void, Void, Void> {

        private int errorCode = -1;
        private boolean res;
        private String username;
        private String password;

        public GetUserByLoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The return value of getUserByLogin is not kept; only reassignDevice decides res,
                // and reassignDevice is not reached if getUserByLogin throws.
                CmmsApi.getUserByLogin(username, password);

                res = CmmsApi.reassignDevice(password);
            } catch (JsonManagerException e) {
                errorCode = e.getErrorCode();
                Log.e(TAG, "GetUserCredentialsTask", e);
            } catch (JSONException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ResultState resultState;
            if (!res) {
                resultState = ResultState.FAILURE;
            } else {
                resultState = ResultState.SUCCESS;
                // On success the stored FCM push token is set to null.
                Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, null);
            }

            if (loginGuiListener != null) {
                loginGuiListener.onGetUserByLogin(resultState, errorCode);
            }
        }
    }

    private class LoginTask extends AsyncTask<Void, Void, Void> {

        private int errorCode = -1;
        /**
         * Stays 0 unless a JsonManagerException supplies the HTTP code.
         */
        private int httpCode;
        private CmmsApiLoginResponse calr;

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Only JsonManagerException is caught; when it occurs, calr stays null and the
                // result is FAILURE.
                calr = CmmsApi.login();
            } catch (JsonManagerException e) {
                errorCode = e.getErrorCode();
                httpCode = e.getHttpCode();
                Log.e(TAG, "LoginTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ResultState resultState = null;
            if (calr == null) {
                resultState = ResultState.FAILURE;
            } else {

                // The parser may return null; the null case skips the update check and the offline
                // save, but it still goes to setClrw and the bookkeeping below and still counts as
                // SUCCESS.
                CombinedLoginResultWrapper avatar = CMMSClrwParser.parse(calr);
                Prefs.setSPUuid("3");

                if (avatar != null) {
                    BezeqLoginActivity.LoginCMSResult loginCMSResult = checkVersionUpdate(avatar);
                    if (loginCMSResult != null) {
                        String vn = Prefs.getLastUpdateVersionMsg();
                        boolean isCritical = loginCMSResult == BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION;
                        UpdateManager.getInstance().newUpdateAvailable(vn, isCritical);
                    }
                    (new OfflineMode(null)).saveClrw(avatar);
                    LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
                }

                LoginManager.setClrw(avatar);
                // A successful login clears the NLP flag and removes its notification, the reverse
                // of what a failed silent login can add.
                Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, false);
                NotificationUtils.getInstance().removeNotificationNlp();
                XMPPAdapter.getInstance().setLocalJid();
                Prefs2.setString(Prefs2.PF.DEVICE_UNIQUE_ID, PicoUtils.getIMEI(AndroidAdapter.getContext()));

                // -1 matches the errorCode default, meaning no error is recorded.
                Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, -1);
                Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());
                Prefs2.setLong(Prefs2.PF.LAST_TIME_LOGIN, System.currentTimeMillis());


                resultState = ResultState.SUCCESS;
                NotificationUtils.getInstance().removeNotificationPasswordChange();

            }
            Log.d(TAG, "LoginTask: " + resultState);


            // The 401 check runs after the result is built, so it uses the HTTP code from the
            // caught exception; the listener then gets httpCode (401) as its code instead of
            // errorCode, and the normal callback below is skipped.
            if (httpCode == 401) {
                Log.d(TAG, "password changed!");
                if (loginGuiListener != null) {
                    loginGuiListener.onLoginResult(resultState, httpCode);
                } else {
                    SettingsExit.exitUserPasswordLogin();
                }
                return;
            }

            // On all non-401 outcomes, the listener gets errorCode, which is -1 on success.
            if (loginGuiListener != null) {
                loginGuiListener.onLoginResult(resultState, errorCode);
            }
        }
    }

    private class SilentLoginTask extends AsyncTask<Void, Void, Void> {

        private int errorCode = -1;
        private ResultState resultState;
        private int httpCode;
        private boolean reassignDevice;

        public SilentLoginTask(boolean reassignDevice) {
            this.reassignDevice = reassignDevice;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Starts as SUCCESS; each failure point below overwrites it.
                resultState = ResultState.SUCCESS;
                // Set on the worker thread, so isSilent reads true while the steps below run.
                setSilent(true);

                Log.d(TAG, "languaeg file");
                // Uses ResourceManager.getLocalLanguage(), not the instance's language id used by
                // RetrieveStringsTask.
                ClientLanguageResourceResultWrapper clrrw = CmmsApi.getClientLanguageResource(null, ResourceManager.getLocalLanguage(), "Android"
                        , String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);
                // Returning here skips the login, and errorCode stays -1, so onPostExecute takes
                // the failure branch.
                if (clrrw == null || !clrrw.isOperationResult()) {
                    resultState = ResultState.FAILURE;
                    return null;
                }

                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlParser xmlParser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    xmlParser.parse(clrrw.getLanguageCode());
                }

                // The reassignment result is only logged; a false result does not stop the login.
                if (reassignDevice) {
                    Log.d(TAG, "reassignDevice");
                    boolean r = CmmsApi.reassignDevice(CmmsApi.getPassword());
                    Log.d(TAG, "reassignDevice: " + r);
                }

                Log.d(TAG, "login");
                // The steps that follow match LoginTask's success path, but run on the worker
                // thread and leave the NLP flag and notifications to onPostExecute.
                CmmsApiLoginResponse calr = CmmsApi.login();
                if (calr == null) {
                    resultState = ResultState.FAILURE;
                } else {
                    CombinedLoginResultWrapper avatar = CMMSClrwParser.parse(calr);
                    Prefs.setSPUuid("3");

                    if (avatar != null) {
                        Log.d("aaa", "calr!=null");
                        BezeqLoginActivity.LoginCMSResult loginCMSResult = checkVersionUpdate(avatar);
                        if (loginCMSResult != null) {
                            String vn = Prefs.getLastUpdateVersionMsg();
                            boolean isCritical = loginCMSResult == BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION;
                            UpdateManager.getInstance().newUpdateAvailable(vn, isCritical);
                        }
                        (new OfflineMode(null)).saveClrw(avatar);
                        LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
                    }

                    LoginManager.setClrw(avatar);
                    XMPPAdapter.getInstance().setLocalJid();

                    Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, -1);
                    Prefs2.setString(Prefs2.PF.DEVICE_UNIQUE_ID, PicoUtils.getIMEI(AndroidAdapter.getContext()));

                    Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());
                    Prefs2.setLong(Prefs2.PF.LAST_TIME_LOGIN, System.currentTimeMillis());


                }
            } catch (JsonManagerException e) {
                // A server error at any step above ends up here, after partial work such as a
                // parsed language file may already be done.
                errorCode = e.getErrorCode();
                httpCode = e.getHttpCode();
                resultState = ResultState.FAILURE;
                Log.e(TAG, "LoginTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A 401 exits to password login and returns before setSilent(false) and before any
            // listener callback.
            if (httpCode == 401) {
                Log.d(TAG, "password changed!");
                SettingsExit.exitUserPasswordLogin();
                return;
            }

            Log.d(TAG, "SilentLoginTask: " + resultState);
            setSilent(false);
            Log.d("aaa", "resultState " + resultState);
            Log.d("aaa", "errorCode " + errorCode);
            // Takes the success branch unless the result is FAILURE with an errorCode other than 2
            // or 9999. Example: a JsonManagerException with code 9999 takes this branch even
            // though resultState is FAILURE, while the early language failure, with code -1, takes
            // the else branch.
            if (!(resultState == ResultState.FAILURE && errorCode != 2 && errorCode != 9999)) {
                Log.d("aaa", "silent login success");
                NotificationUtils.getInstance().removeNotificationPasswordChange();
                Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, false);
                NotificationUtils.getInstance().removeNotificationNlp();


                // Both success cases refresh WifiManagmentManager before the app-init check.
                WifiManagmentManager.getInstance().refresh();

                // Runs for a silent login (also after a device reassignment) while PhApp.appInit is
                // false. The SECOND_RESTART flag is used once: it is cleared before PhApp.init(), and
                // when it is not set the SIP service work is enqueued instead.
                if (!PhApp.appInit) {
                    LoginManager.setAppState(LoginManager.AppLoginState.CRUSHED);

                    Log.d("aaa", "Prefs2.getBoolean(PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN) " + Prefs2.getBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN));
                    if (Prefs2.getBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN)) {
                        Prefs2.setBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN, false);
                        PhApp.init();

                    } else {
                        SipPhoneService.enqueueWork();
                    }
                }
            } else {
                // The NLP notification is added only if the flag is already set; this branch never
                // sets it.
                if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_NLP)) {
                    Log.d("aaa", "set NLP");
                    NotificationUtils.getInstance().addNotificationNlp();
                }
                // Stores the failing code, which a later successful login resets to -1.
                Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, errorCode);
                if (loginGuiListener != null) {
                    // With a listener, a failed silent login gives two callbacks: this one and
                    // onLoginResult below.
                    loginGuiListener.onSilentLoginResult(resultState, errorCode);
                } else {
                    // Without a GUI listener, the login screen is opened with the error code;
                    // FLAG_ACTIVITY_NEW_TASK is needed because the app context is not an Activity.
                    Intent intent = new Intent(AndroidAdapter.getContext(), PeerlessLoginActivity.class);
                    intent.putExtra("ERROR", errorCode);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AndroidAdapter.getContext().startActivity(intent);
                }
            }

            // Runs on both branches, so an attached listener always hears onLoginResult unless the
            // 401 path returned early.
            if (loginGuiListener != null) {
                loginGuiListener.onLoginResult(resultState, errorCode);
            }
        }
    }
}
