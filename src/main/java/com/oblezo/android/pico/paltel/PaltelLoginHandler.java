/*
 * Runs the account login flow against the CMMS API as one shared singleton. Each run method
 * records a LoginPhase, stores its inputs in instance fields and preferences, then starts one
 * AsyncTask. The task makes the network call in doInBackground and keeps the response, or the
 * error code from a JsonManagerException. Its onPostExecute then applies side effects to
 * preferences and app state and reports SUCCESS or FAILURE to the single registered
 * PaltelLoginGuiListener. Inputs stored by runGetDomainByMDN or runValidate are read later by the
 * domain, validate and resend tasks, so the no-argument overloads need an earlier full call. The
 * silent login path handles logout or startup itself and never calls the listener.
 */
package com.oblezo.android.pico.paltel;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainByMDNResponse;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PaltelLoginHandler {
    private static final String TAG = "PaltelLoginHandler";

    /**
     * Created lazily by getInstance, so every caller shares the same login fields and listener.
     */
    private static PaltelLoginHandler instance;

    /**
     * The login inputs below are written together by runGetDomainByMDN and runValidate and read
     * later by the background tasks, so a task sees whatever values were stored last before it
     * ran.
     */
    private String paltelNumber;
    public String mobileNumber;
    private String email;
    private String passKey;
    private String country;
    private String language;
    private String validateMethod;

    /**
     * Kept by runSignup(String) so that runSignup() can repeat the signup with the last code
     * entered.
     */
    private String validationCode;

    /**
     * Captured in SignupTask.doInBackground before the signup request and compared with the user
     * name afterwards, to detect that a different account was signed up.
     */
    private String oldUserName;

    /**
     * Holds one listener at a time. Every task checks it for null, so results that arrive while no
     * listener is set are dropped, except for the 401 handling in LoginTask.
     */
    private PaltelLoginGuiListener loginGuiListener;

    /**
     * Key looked up in the attribute map of a validation response; its value is passed to
     * onValidateResult as the validation type.
     */
    private static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";

    ProgressDialog mProgressDialog;

    /**
     * The phase is only recorded in lastLoginPhase and logged; it does not steer control flow in
     * this class.
     */
    public enum LoginPhase {RETRIEVE_STRINGS, VALIDATE, SIGNUP, LOGIN,
        UPDATE_PUSH_TOKEN, CHECK_ADDRESS_BOOK_RECORDS, DOWNLOAD_VOCA_FILES, GET_DOMAIN_BY_MDN, GET_USER_BY_LOGIN, REASSIGN_DEVICE}

    private LoginPhase lastLoginPhase;
    /**
     * Read once from a string resource when the singleton is built, and sent as the passive flag
     * on both validateMobileNumber calls.
     */
    private final boolean PASSIVE_VALIDATION = PicoUtils.getStringBoolean(R.string.passive_validation);

    private String pushToken;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private PaltelLoginHandler() {
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each create their own
     * instance.
     */
    public static synchronized PaltelLoginHandler getInstance() {
        if (instance == null)
            instance = new PaltelLoginHandler();

        return instance;
    }

    /**
     * Replaces any earlier listener rather than adding to it, so only the most recently set
     * listener receives callbacks.
     */
    public void setLoginGuiListener(PaltelLoginGuiListener loginGuiListener) {
        this.loginGuiListener = loginGuiListener;
    }

    public void runGetClientLanguageResources() {
        lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveStringsTask().execute();
    }

    /**
     * Does not update lastLoginPhase. It sends the landline, country, language, mobile, email and
     * passKey stored by the last runValidate or runGetDomainByMDN call.
     */
    public void runResendCode() {
        new ResendCodeTask().execute();
    }

    /**
     * Repeats the lookup with the stored inputs and always makes the network request.
     */
    public void runGetDomainByMDN() {
        runGetDomainByMDN(paltelNumber, mobileNumber, email, passKey, country, language, validateMethod, true);
    }

    /**
     * Stores all inputs first. When isGetDomainByMDN is false, no request is made and the listener
     * gets SUCCESS with error code 0 at once, on the caller's thread.
     */
    public void runGetDomainByMDN(String paltelNumber, String mobileNumber, String email, String passKey, String country, String language, String validateMethod, boolean isGetDomainByMDN) {
        lastLoginPhase = LoginPhase.GET_DOMAIN_BY_MDN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        this.paltelNumber = paltelNumber;
        this.mobileNumber = mobileNumber;
        this.email = email;
        this.passKey = passKey;
        this.country = country;
        this.language = language;
        this.validateMethod = validateMethod;

        // Only the landline, mobile, email and passKey are persisted; country, language and
        // validateMethod live only in this instance.
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, paltelNumber);
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, email);
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, passKey);
        this.mobileNumber = mobileNumber;

        if (isGetDomainByMDN) {
            new GetDomainByMDNTask().execute();
        } else {
            if (loginGuiListener != null) {
                loginGuiListener.onGetDomainByMDN(PaltelLoginGuiListener.ResultState.SUCCESS, 0);
            }
        }
    }

    public void runSilentLogin() {
        runSilentLogin(false);
    }

    /**
     * Does not update lastLoginPhase; the outcome is handled inside SilentLoginTask, not by the
     * listener.
     */
    public void runSilentLogin(boolean isReassignDevice) {
        Log.d(TAG, "LoginPhase: silent login");
        new SilentLoginTask(isReassignDevice).execute();
    }

    /**
     * Sends the stored contact details again with a new validation method, so a full runValidate
     * or runGetDomainByMDN must have run first.
     */
    public void runValidate(String validateMethod) {
        runValidate(paltelNumber, mobileNumber, email, passKey, country, language, validateMethod);
    }

    /**
     * Same storing steps as runGetDomainByMDN, after which ValidateTask reads the fields just
     * written.
     */
    public void runValidate(String paltelNumber, String mobileNumber, String email, String passKey, String country, String language, String validateMethod) {
        lastLoginPhase = LoginPhase.VALIDATE;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        this.paltelNumber = paltelNumber;
        this.mobileNumber = mobileNumber;
        this.email = email;
        this.passKey = passKey;
        this.country = country;
        this.language = language;
        this.validateMethod = validateMethod;

        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, paltelNumber);
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, email);
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, passKey);

        new ValidateTask().execute();
    }

    public void runSignup() {
        runSignup(validationCode);
    }

    public void runSignup(String validationCode) {
        lastLoginPhase = LoginPhase.SIGNUP;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        this.validationCode = validationCode;
        new SignupTask().execute();
    }

    /**
     * Takes no arguments; CmmsApi.login() works from credentials that CmmsApi already holds.
     */
    public void runLogin() {
        lastLoginPhase = LoginPhase.LOGIN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        new LoginTask().execute();
    }

    /**
     * The passKey is stored in the field before the task starts, because ReassignDeviceTask reads
     * the field rather than taking a parameter.
     */
    public void runReassignDevice(String passKey) {
        lastLoginPhase = LoginPhase.REASSIGN_DEVICE;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        this.passKey = passKey;
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, passKey);
        new ReassignDeviceTask().execute();
    }

    public void runGetUserByLogin(String email) {
        lastLoginPhase = LoginPhase.GET_USER_BY_LOGIN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        this.email = email;
        new GetUserByLoginTask().execute();
    }


    /**
     * When Vocanom is disabled, nothing is downloaded and the listener gets SUCCESS with error
     * code -1 straight away.
     */
    public void runDownloadVocaFiles(IDownloadProgressListener onDownLoadProgress) {
        lastLoginPhase = LoginPhase.DOWNLOAD_VOCA_FILES;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        boolean vocanomEnabled = CmsAttributeWrapper.getInstance().isVocanomEnabled();
        Log.d(TAG, "vocanomEnabled: " + vocanomEnabled);

        if (vocanomEnabled) {
            // The organization language and enterprise attributes from the CMS attribute set are
            // handed over before the download, so the download uses those file names.
            VocanomManager.setSupportedResourcesFileNames(
                    CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ORGANIZATION_LANGUAGE),
                    CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ORGANIZATION_ENTERPRISE)
            );
            new DownloadVocaFilesTask().execute(onDownLoadProgress);
        } else {
            if (loginGuiListener != null) {
                loginGuiListener.onDownloadVocaFiles(PaltelLoginGuiListener.ResultState.SUCCESS, -1);
            }
        }
    }

    /**
     * Login attempt without the GUI. Its outcome is not reported to the listener; instead it exits
     * to password login, closes the app, or continues app startup.
     */
    private class SilentLoginTask extends AsyncTask<Void, Void, Void> {
        private boolean success;
        private int httpCode;
        private boolean isReassignDevice;

        public SilentLoginTask(boolean isReassignDevice) {
            this.isReassignDevice = isReassignDevice;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Checked before success: a 401 from login means the stored password no longer works,
            // so the user is sent to password login whatever else happened.
            if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.d(TAG, "password changed!");
                SettingsExit.exitUserPasswordLogin();
            } else {
                Log.d(TAG, "silent login success: " + success);

                // Any failure other than 401 closes the app. A null response, another exception,
                // or a failed reassign all lead here.
                if (!success) {
                    //do logout keep user data for next login time
                    //if remember me, will go to dialing activity
                    if (!Prefs.getRememberMe()) {
                        //if not, customer id and user name are cleared
                        Prefs.setCustomerId(null);
                        Prefs.setUserName(null);
                    }
                    // The flag is true when remember-me is off, the same case in which the
                    // customer id and user name were just cleared.
                    LogoutManager.closeApplication(!Prefs.getRememberMe());
                } else {
                    NotificationUtils.getInstance().removeNotificationPasswordChange();

                    // Startup work runs only when the app has not been initialized yet, also
                    // after a reassign-device silent login.
                    if (!PhApp.appInit) {
                        // Startup continues in one of two ways: PhApp.init() when the one-shot
                        // restart flag is set, otherwise SipPhoneService.enqueueWork().
                        LoginManager.setAppState(LoginManager.AppLoginState.CRUSHED);
                        Log.d(TAG, "SECOND_RESTART_MODE_WITH_SILENT_LOGIN " + Prefs2.getBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN));

                        if (Prefs2.getBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN)) {
                            // The flag is cleared before PhApp.init(), so the next silent login
                            // that finds the app uninitialized takes the enqueueWork branch.
                            Prefs2.setBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN, false);
                            PhApp.init();
                        } else {
                            SipPhoneService.enqueueWork();
                        }
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "start silent login");

                // The reassign call shares the try block with login, so if it throws, login is
                // skipped and success stays false. A JsonManagerException from it also sets
                // httpCode.
                if (isReassignDevice) {
                    Log.d(TAG, "reassignDevice");
                    Log.d(TAG, "reassignDevice: " + CmmsApi.reassignDevice(CmmsApi.getPassword()));
                }

                Log.d(TAG, "login");
                // A null response leaves success false, which leads to the close-application path
                // in onPostExecute.
                CmmsApiLoginResponse calr = CmmsApi.login();
                if (calr != null) {
                    Log.d(TAG, "calr!=null");
                    CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);

                    // Set whenever a response arrives, even when parsing yields a null wrapper.
                    Prefs.setSPUuid("3");
                    if (clrw != null) {
                        BezeqLoginActivity.LoginCMSResult versionUpdate = PeerlessLoginHandler.checkVersionUpdate(clrw);

                        // A non-null check result means an update is available; it is marked
                        // critical only for CRITICAL_UPDATE_VERSION.
                        if (versionUpdate != null) {
                            String lastMsg = Prefs.getLastUpdateVersionMsg();
                            boolean isCritical = versionUpdate == BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION;
                            UpdateManager.getInstance().newUpdateAvailable(lastMsg, isCritical);
                        }
                        new OfflineMode(null).saveClrw(clrw);

                        LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
                    }

                    // Called even when clrw is null, so an unparsable response clears the stored
                    // login result instead of keeping an old one.
                    LoginManager.setClrw(clrw);
                    XMPPAdapter.getInstance().setLocalJid();

                    Prefs2.setString(Prefs2.PF.DEVICE_UNIQUE_ID, PicoUtils.getIMEI(AndroidAdapter.getContext()));
                    Prefs2.setLong(Prefs2.PF.LAST_TIME_LOGIN, System.currentTimeMillis());
                    success = true;
                }
            } catch (JsonManagerException jme) {
                // Only JsonManagerException supplies an HTTP code. Any other Throwable leaves
                // httpCode at 0 and success false.
                httpCode = jme.getHttpCode();
                Log.e(TAG, "silent LoginTask", jme);
            } catch (Throwable t) {
                Log.e(TAG, "silent LoginTask", t);
            }
            return null;
        }
    }

    /**
     * Reports SUCCESS whenever reassignDevice returns a non-null Boolean, including Boolean.FALSE;
     * only an exception, which leaves capvr null, gives FAILURE.
     */
    private class ReassignDeviceTask extends AsyncTask<Void, Void, Void> {
        private Boolean capvr;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PaltelLoginGuiListener.ResultState resultState = capvr == null ? PaltelLoginGuiListener.ResultState.FAILURE : PaltelLoginGuiListener.ResultState.SUCCESS;
            Log.d(TAG, "ValidateTask: " + resultState);
            if (loginGuiListener != null) {
                loginGuiListener.onReassignDeviceResult(resultState, errorCode);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                capvr = CmmsApi.reassignDevice(passKey);
            } catch (JsonManagerException jme) {
                // Any Throwable other than JsonManagerException leaves errorCode at -1, so the
                // listener gets FAILURE with -1.
                errorCode = jme.getErrorCode();
                Log.e(TAG, "ValidateTask", jme);
            } catch (Throwable t) {
            }

            return null;
        }

        private BCombinedLoginResultWrapper standAlone() {
            InputStream resources = AndroidAdapter.getContext().getResources().openRawResource(R.raw.clrw);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(resources));
            StringBuilder sb = new StringBuilder();
            String responseStr;
            JSONObject responseJSONObj;
            BCombinedLoginResultWrapper clrw = null;
            try {
                while ((responseStr = bufferedReader.readLine()) != null) {
                    sb.append(responseStr);
                }

                responseJSONObj = new JSONObject(sb.toString());
                clrw = new BCombinedLoginResultWrapper(responseJSONObj);
            } catch (Exception e) {
                Log.d(TAG, "oops: " + e.toString());
            }

            return clrw;
        }
    }

    /**
     * Success is exactly the boolean returned by getUserByLogin. A JSONException leaves res false
     * and errorCode -1.
     */
    private class GetUserByLoginTask extends AsyncTask<Void, Void, Void> {
        private int errorCode = -1;
        private boolean res;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PaltelLoginGuiListener.ResultState resultState = !res ? PaltelLoginGuiListener.ResultState.FAILURE : PaltelLoginGuiListener.ResultState.SUCCESS;
            if (loginGuiListener != null) {
                loginGuiListener.onGetUserByLoginResult(resultState, errorCode);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                res = CmmsApi.getUserByLogin(email);
            } catch (JsonManagerException jme) {
                errorCode = jme.getErrorCode();
                Log.e(TAG, "GetUserCredentialsTask", jme);
            } catch (JSONException jsonException) {
            }

            return null;
        }

    }

    /**
     * Finds the CMMS domain for the landline number. On success the domain is stored so that later
     * CmmsApi calls and RetrieveStringsTask use it.
     */
    private class GetDomainByMDNTask extends AsyncTask<Void, Void, Void> {
        private DomainByMDNResponse dbmr;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            PaltelLoginGuiListener.ResultState resultState;
            if (dbmr == null) {
                resultState = PaltelLoginGuiListener.ResultState.FAILURE;
            } else {
                // Stored in three places: Prefs2 CMMS_DOMAIN_NAME, Prefs domain (which
                // RetrieveStringsTask reads) and the static domain in CmmsApi used by later
                // requests.
                String domaiName = dbmr.getDomainName();
                Prefs2.setString(Prefs2.PF.CMMS_DOMAIN_NAME, domaiName);
                Prefs.setDomain(domaiName);
                com.ixlator.android.cmmsclient.data.CmmsApi.setDomainName(domaiName);
                resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
            }

            Log.d(TAG, "GetDomainByMDNTask: " + resultState);
            if (loginGuiListener != null) {
                loginGuiListener.onGetDomainByMDN(resultState, errorCode);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // The lookup key is the landline number, not mobileNumber.
            String res = paltelNumber;
            String castMobileNumberTEst = paltelNumber;
            Phonenumber.PhoneNumber castMobileNumber;

            try {
                // The number is parsed with the stored country as the default region. Only a
                // number the library accepts as valid is rewritten to E.164, that is "+" followed
                // by the country code and national digits. If parsing fails or the number is
                // invalid, the raw paltelNumber is sent unchanged.
                castMobileNumber = phoneUtil.parse(paltelNumber, country);
                boolean isMobileNumberValid = phoneUtil.isValidNumber(castMobileNumber);
                if (isMobileNumberValid) {
                    castMobileNumberTEst = PhoneNumberUtil.getInstance().format(castMobileNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
            } catch (NumberParseException e) {
            }

            try {
                dbmr = CmmsApi.getDomainByMDN(castMobileNumberTEst);
            } catch (JsonManagerException jme) {
                errorCode = jme.getErrorCode();
                Log.e(TAG, "GetDomainByMDNTask", jme);
            } catch (Throwable t) {
            }

            return null;
        }
    }

    /**
     * params[0] is the progress listener passed to execute by runDownloadVocaFiles. Any exception
     * leaves res false, and errorCode is never changed from -1.
     */
    private class DownloadVocaFilesTask extends AsyncTask<IDownloadProgressListener, Void, Void> {
        private boolean res;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PaltelLoginGuiListener.ResultState resultState = !res ? PaltelLoginGuiListener.ResultState.FAILURE : PaltelLoginGuiListener.ResultState.SUCCESS;
            Log.d(TAG, "DownloadVocaFilesTask: " + resultState);
            if (loginGuiListener != null) {
                loginGuiListener.onDownloadVocaFiles(resultState, errorCode);
            }
        }

        @Override
        protected Void doInBackground(IDownloadProgressListener... params) {
            try {
                res = VocanomManager.downloadLanguageFiles(params[0]);
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Interactive login. On success it repeats the bookkeeping of the silent login, without the
     * version-update check, and also sets up missed-call parameters.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        private CmmsApiLoginResponse calr;
        private int errorCode = -1;
        private int httpCode;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            PaltelLoginGuiListener.ResultState resultState;

            // A null response means login threw; the reason is in errorCode and httpCode.
            if (calr == null) {
                resultState = PaltelLoginGuiListener.ResultState.FAILURE;
            } else {
                CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);
                // Set whenever a response arrives, even when parsing yields a null wrapper.
                Prefs.setSPUuid("3");

                if (clrw != null) {
                    new OfflineMode(null).saveClrw(clrw);

                    LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
                }

                // Called even when clrw is null, so the login state always reflects this response.
                LoginManager.setClrw(clrw);

                XMPPAdapter.getInstance().setLocalJid();

                // Records this device's id and the login time, as SilentLoginTask also does.
                Prefs2.setString(Prefs2.PF.DEVICE_UNIQUE_ID, PicoUtils.getIMEI(AndroidAdapter.getContext()));
                Prefs2.setLong(Prefs2.PF.LAST_TIME_LOGIN, System.currentTimeMillis());
                // the missed-call sync (here, on network changes and pushes) asks the server for this user's calls
                MissedCalls.initMissedCallParams(AndroidAdapter.getContext(), CmmsApi.getUserName(), -1);
                resultState = PaltelLoginGuiListener.ResultState.SUCCESS;

                NotificationUtils.getInstance().removeNotificationPasswordChange();
            }

            Log.d(TAG, "LoginTask: " + resultState);
            // On 401 the result is always FAILURE. The listener gets the HTTP code 401 instead of
            // the server error code so it can tell a changed password apart; with no listener the
            // app goes straight to password login.
            if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.d(TAG, "password changed!");
                if (loginGuiListener != null) {
                    loginGuiListener.onLoginResult(resultState, httpCode);

                } else {
                    SettingsExit.exitUserPasswordLogin();
                }
            } else {
                if (loginGuiListener != null) {
                    loginGuiListener.onLoginResult(resultState, errorCode);
                }
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only JsonManagerException is caught here; it fills both the server error code
                // and the HTTP status.
                calr = CmmsApi.login();
            } catch (JsonManagerException jme) {
                errorCode = jme.getErrorCode();
                httpCode = jme.getHttpCode();
                Log.e(TAG, "LoginTask", jme);
            }

            return null;
        }
    }

    /**
     * Signs up with the entered validation code and then compares the resulting user name with the
     * one held before signup, to decide whether local data belongs to another account.
     */
    private class SignupTask extends AsyncTask<Void, Void, Void> {
        private CmmsApiSignupResponse casr;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            String phoneNumber = null;
            PaltelLoginGuiListener.ResultState resultState;

            if (casr == null) {
                resultState = PaltelLoginGuiListener.ResultState.FAILURE;
            } else {
                // The user name now held by CmmsApi comes from the new signup; oldUserName was
                // captured before the request.
                String userName = CmmsApi.getUserName();
                Log.d(TAG, "new username: " + userName);
                Log.d(TAG, "new user: " + !userName.equals(oldUserName));

                // A different user clears the local DB tables and sets the first-sync flag. The
                // address book clear flag is set here only when not in xmpp_phone_style, because
                // that style already set it before the request.
                if (!userName.equals(oldUserName)) {
                    DBTables.getInstance().clear();
                    Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, true);
                    if (!PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                        Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
                    }
                } else {
                    // The same user keeps local data and skips the first-sync flag.
                    Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, false);
                }

                // Cleared on every successful signup, whether or not the user changed.
                Prefs2.setString(Prefs2.PF.FCM_PUSH_TOKEN, null);
                Log.d(TAG, "casr.getPhoneNumber(): " + casr.getPhoneNumber());
                phoneNumber = casr.getPhoneNumber();
                resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
            }

            Log.d(TAG, "SignupTask: " + resultState);
            if (loginGuiListener != null) {
                loginGuiListener.onSignupResult(phoneNumber, resultState, errorCode);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Read before signup, so it still holds the previous account's name.
            oldUserName = CmmsApi.getUserName();
            Log.d(TAG, "old username: " + oldUserName);
            try {
                // In xmpp_phone_style the address book clear flag is set before the request, so it
                // stays set even if signup then fails.
                if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                    Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
                }
                casr = CmmsApi.signup(validationCode);
            } catch (JsonManagerException jme) {
                errorCode = jme.getErrorCode();
                Log.e(TAG, "SignupTask", jme);
            } catch (Throwable t) {
            }

            return null;
        }
    }

    /**
     * Asks the server to validate the stored numbers. The listener gets whether the app is already
     * installed and the validation type from the response attributes.
     */
    private class ValidateTask extends AsyncTask<Void, Void, Void> {
        private CmmsApiPhoneValidationResponse capvr;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PaltelLoginGuiListener.ResultState resultState;
            boolean isAlreadyInstalled = false;
            String validationType = null;
            if (capvr == null) {
                resultState = PaltelLoginGuiListener.ResultState.FAILURE;
            } else {
                isAlreadyInstalled = capvr.isAlreadyInstalled();
                // The attribute value is cast to String; a missing key gives a null validation
                // type.
                validationType = (String) capvr.getAttributes().get(VALIDATION_TYPE);
                resultState = PaltelLoginGuiListener.ResultState.SUCCESS;

                // The login country is saved only after a successful validation and only when the
                // use_country_code_for_e164 resource flag is on.
                if (PicoUtils.getStringBoolean(R.string.use_country_code_for_e164))
                    Prefs2.setString(Prefs2.PF.COUNTRY_CODE_BY_LOGIN, country);
            }

            Log.d(TAG, "ValidateTask: " + resultState);
            if (loginGuiListener != null) {
                loginGuiListener.onValidateResult(resultState, errorCode, isAlreadyInstalled, validationType);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Uses the fields stored by runValidate, along with PASSIVE_VALIDATION and the
                // chosen validateMethod.
                capvr = CmmsApi.validateMobileNumber(paltelNumber, paltelNumber, country, language, PASSIVE_VALIDATION, validateMethod, mobileNumber, email, passKey);
            } catch (JsonManagerException jme) {
                errorCode = jme.getErrorCode();
                Log.e(TAG, "ValidateTask", jme);
            } catch (Throwable t) {
            }

            return null;
        }
    }

    private class ResendCodeTask extends AsyncTask<Void, Void, Void> {
        private CmmsApiPhoneValidationResponse capvr;
        private int errorCode = -1;

        /**
         * called after doInBackground
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            PaltelLoginGuiListener.ResultState resultState;

            if (capvr == null)
                resultState = PaltelLoginGuiListener.ResultState.FAILURE;
            else {
                resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
            }

            Log.d(TAG, "ResendCodeTask: " + resultState);
            if (loginGuiListener != null)
                loginGuiListener.onReSendResult(resultState, errorCode);
        }


        /**
         * requests the validation code again by IVR in background thread;
         * a response without attributes counts as failure
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The same request as ValidateTask, with the method fixed to "IVR" instead of the
                // stored validateMethod.
                capvr = CmmsApi.validateMobileNumber(paltelNumber, paltelNumber, country, language, PASSIVE_VALIDATION, "IVR", mobileNumber, email, passKey);
                if (capvr.getAttributes().size() == 0)
                    capvr = null;
            } catch (JsonManagerException jme) {
                errorCode = jme.getErrorCode();
                Log.e(TAG, "ResendCodeTask", jme);
            }

            return null;
        }
    }

    /**
     * Asks the server for the client language file. When the server returns a new file, it is
     * parsed before success is reported.
     */
    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
        private ClientLanguageResourceResultWrapper clrrw;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PaltelLoginGuiListener.ResultState resultState;

            // Success needs a non-null wrapper whose operation result is true. The file is parsed
            // only when the failure reason is NONE; any other reason still counts as SUCCESS
            // without parsing.
            if ((clrrw != null) && (clrrw.isOperationResult())) {
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlParser parser = new XmlParser();
                    Log.d(TAG,
                            "New language file from server, language: " + clrrw.getLanguageCode() + " version: "
                                    + clrrw.getLanguageVerion());
                    parser.parse(clrrw.getLanguageCode());
                }
                resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
            } else {
                resultState = PaltelLoginGuiListener.ResultState.FAILURE;
            }

            Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);
            if (loginGuiListener != null)
                loginGuiListener.onGetClientLanguageResourcesResult(resultState);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The domain stays null for user/password validation. Otherwise it is the stored
            // domain, falling back to the default_domain_name resource when none was stored.
            String domain = null;

            // for user/password login domain may be empty
            if (BaseCmmsLoginActivity.getValidationMethod() != BaseCmmsLoginActivity.ValidationMethod.USER_PASS) {
                domain = Prefs.getDomain();
                if (domain == null)
                    domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
            }

            // The request carries the local language, the current resource version as a string and
            // the XmlParser file name, so the server can compare it with what the app already has.
            clrrw = CmmsApi.getClientLanguageResource(domain, ResourceManager.getLocalLanguage(), "Android",
                    String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);

            return null;
        }
    }

}
