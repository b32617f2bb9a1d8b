/*
 * Drives a chain of asynchronous login phases against the CMS and reports each outcome to a single
 * GUI listener held by a process-wide singleton. Each run method records its phase in
 * lastLoginPhase, logs it, and starts an AsyncTask whose background step calls CmsWrapper or
 * LoginManager and whose onPostExecute, on the UI thread, notifies the listener and sometimes
 * starts the next phase. The chained path is token, then language strings; separately, combined
 * login leads to number-manipulation retrieval or straight to the push-token phase. Phase results
 * and user data are kept in Prefs and LoginManager, so phases depend on values earlier phases
 * stored, such as the SP UUID written on activation and read by combined login.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.NumberManipulation.XmlNumberManipulationParser;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Runs the GVT login phases and reports their results to the login GUI listener.
 */
public class GVTLoginHandler {
    
    // SINGLETON
    private static GVTLoginHandler instance;
    
    private static final String TAG = "LoginHandler";
    
    /**
     * Every task's onPostExecute calls this listener directly, so it must be set before any phase
     * finishes.
     */
    private GVTLoginGuiListener loginGuiListener;
    
    /**
     * The last login state. e.g: validateUser, activateUser etc...
     */
    private LoginPhase lastLoginPhase;
    
    private String userName;
    private String password;
    
    private boolean bypassAuthenticate = false;
    
    /**
     * Each value has a matching run method except PORTAL_WEBPAGE, which runLastLoginPhase handles
     * by opening the portal screen.
     */
    public static enum LoginPhase {
        GET_TOKEN, RETRIEVE_STRINGS, NUMBER_MANIPULATION, PORTAL_WEBPAGE, VALIDATE_USER, ACTIVATE_USER, UPDATE_USER_DATA, UPDATE_PUSH_TOKEN, GET_CLRW
    }
    
    /**
     * Lazily creates the one shared handler; synchronized so two threads calling at once cannot
     * create two instances.
     */
    public static synchronized GVTLoginHandler getInstance() {
        
        if (instance == null) {
            instance = new GVTLoginHandler();
        }
        return instance;
    }
    
    /**
     * Sets the listener that receives the login phase results.
     * 
     * @param listener
     *            the login GUI listener
     */
    public void setPhoneListener(GVTLoginGuiListener listener) {
        this.loginGuiListener = listener;
    }
    
    public GVTLoginGuiListener getPhoneListener() {
        return loginGuiListener;
    }
    
    /**
     * Runs the last login phase again.
     */
    public void runLastLoginPhase() {
        // Replays whichever phase was recorded last, for example after a failure, since each run
        // method stores its phase before starting its task.
        switch (lastLoginPhase) {
            case ACTIVATE_USER:
                runActivateUser();
            break;
            case GET_CLRW:
                runGetClrw();
            break;
            case GET_TOKEN:
                runGetToken();
            break;
            case PORTAL_WEBPAGE:
                // The portal phase has no task; it only opens the portal activity and does not
                // change lastLoginPhase.
                Intent portalIntent = new Intent(AndroidAdapter.getContext(), GVTPortalActivity.class);
                AndroidAdapter.getContext().startActivity(portalIntent);
            break;
            case RETRIEVE_STRINGS:
                runGetClientLanguageResources();
            break;
            case NUMBER_MANIPULATION:
                runRetrieveNumberManipulationLogicTask();
            break;
            case UPDATE_PUSH_TOKEN:
                runUpdatePushToken();
            break;
            case VALIDATE_USER:
                runValidateUser();
            break;
            case UPDATE_USER_DATA:
                runUpdateUserData();
            break;
            
            default:
                runGetToken();
            break;
        }
        
    }
    
    /**
     * Getters and Setters
     */
    
    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public LoginPhase getLastLoginPhase() {
        return lastLoginPhase;
    }
    
    public void setLastLoginPhase(LoginPhase lastLoginState) {
        this.lastLoginPhase = lastLoginState;
    }
    
    /**
     * Login phases run methods
     */
    
    public void runGetToken() {
        // Recording the phase before the task starts means a retry through runLastLoginPhase
        // repeats this step even if it has not finished yet.
        lastLoginPhase = LoginPhase.GET_TOKEN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        // The task reports to the listener and, on success, starts the language-string phase.
        new GetTokenTask().execute();
    }
    
    public void runGetClientLanguageResources() {
        lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveStringsTask().execute();
    }
    
    public void runRetrieveNumberManipulationLogicTask() {
        lastLoginPhase = LoginPhase.NUMBER_MANIPULATION;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveNumberManipulationLogicTask().execute();
    }
    
    public void runValidateUser() {
        lastLoginPhase = LoginPhase.VALIDATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new ValidateUserTask().execute();
    }
    
    public void runActivateUser() {
        lastLoginPhase = LoginPhase.ACTIVATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new ActivateUserTask().execute();
    }
    
    public void runUpdateUserData() {
        lastLoginPhase = LoginPhase.UPDATE_USER_DATA;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        // Dead end, no task.
    }
    
    /**
     * Only records and logs the phase; no background work is started here, and both the
     * number-manipulation task and the combined-login task end in this call.
     */
    public void runUpdatePushToken() {
        lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    }
    
    public void runGetClrw() {
        lastLoginPhase = LoginPhase.GET_CLRW;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new GetClrwTask().execute();
    }
    
    /**
     * Fetches an access token through LoginManager; the boolean result is written on the worker
     * thread and read in onPostExecute, which AsyncTask runs after the background step completes.
     */
    private class GetTokenTask extends AsyncTask<Void, Void, Void> {
        private boolean success = false;
        
        @Override
        protected Void doInBackground(Void... params) {
            success = LoginManager.performGetToken();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // The listener always receives 0 as the code here, because performGetToken returns
            // only a boolean.
            GVTLoginGuiListener.ResultState resultState = success ? GVTLoginGuiListener.ResultState.SUCCESS
                    : GVTLoginGuiListener.ResultState.FAILURE;
            loginGuiListener.onGetTokenResult(resultState, 0);
            
            // Only a successful token fetch continues the chain; on failure the flow stops until a
            // phase is run again.
            if (success) {
                GVTLoginHandler.this.runGetClientLanguageResources();
            }
        }
    };
    
    /**
     * Asks the CMS for the client language resource for this domain, local language and current
     * resource version, and parses it when the server sends a new file.
     */
    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
        private ClientLanguageResourceResultWrapper clrrw;
        
        @Override
        protected Void doInBackground(Void... params) {
            String domainName = Prefs.getDomain();
            // With no stored domain, the app's default domain string resource is used so the
            // request still has a domain.
            if (domainName == null) {
                domainName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
            }
            clrrw = CmsWrapper.getClientLanguageResource(domainName, ResourceManager.getLocalLanguage(), "Android", String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            if (clrrw == null || !clrrw.isOperationResult()) {
                loginGuiListener.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
                return;
            }
            // An operation that succeeds with a reason other than NONE still counts as success but
            // skips parsing, so the language data already loaded stays in use.
            if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                XmlParser parser = new XmlParser();
                Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                parser.parse(clrrw.getLanguageCode());
            }
            
            loginGuiListener.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
        }
    };
    
    /**
     * Requests number-manipulation rules, sending the version already loaded so the server can
     * tell whether a newer file exists.
     */
    private class RetrieveNumberManipulationLogicTask extends AsyncTask<Void, Void, Void> {
        private NumberManipulationResourceResultWrapper clrrw;
        
        @Override
        protected Void doInBackground(Void... params) {
            String domainName = Prefs.getDomain();
            if (domainName == null) {
                domainName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
            }
            
            // -1 is sent when no rules are loaded; for example, with no object the request carries
            // "-1", and with a loaded object of version 5 it carries "5".
            int numberManipulationVersion = -1;
            // check if numberManipulation object is exist
            if (NumberManipulationManager.getInstance().numberManipulationObject != null) {
                numberManipulationVersion = NumberManipulationManager.getInstance().numberManipulationObject.version;
            }
            
            clrrw = CmsWrapper.getNumberManipulationResource(domainName, String.valueOf(numberManipulationVersion), XmlNumberManipulationParser.xmlfileName);
            Log.d(TAG, "clrrw: " + clrrw);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            if (clrrw == null || !clrrw.isOperationResult()) {
                loginGuiListener.onGetNumberManipulationResourcesResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
                
            } else {
                // As with language strings, the file is parsed only when the failure reason is
                // NONE; other reasons still report success.
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlNumberManipulationParser parser = new XmlNumberManipulationParser();
                    Log.d(TAG, "New number manipulation file from server:   version: " + clrrw.getLanguageVerion());
                    parser.parse();
                }
                
                loginGuiListener.onGetNumberManipulationResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
            }
            // Runs after both the failure and the success branch, so a failed rules fetch does not
            // stop the login chain.
            runUpdatePushToken();
            
        }
    };
    
    /**
     * Validates the user with the stored access token and passes the result, including mobile
     * numbers on success, to the listener.
     */
    private class ValidateUserTask extends AsyncTask<Void, Void, Void> {
        ValidateUserResultWrapper vurw = null;
        
        @Override
        protected Void doInBackground(Void... params) {
            String accessToken = Prefs.getAccessToken();
            // With a null or empty token no call is made, vurw stays null, and the listener gets
            // the failure path below.
            if (accessToken != null && !accessToken.equals("")) {
                // Clears the customer id before validating; the activate phase sets it again on
                // success.
                Prefs.setCustomerId(null);
                vurw = CmsWrapper.validateUser(accessToken);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (vurw == null) {
                // failureId stays 0 and failureReason null if reading the last CMS error throws,
                // and gec is always -1 on this path.
                int failureId, gec;
                failureId = 0;
                gec = -1;
                OperationFailureReasons failureReason = null;
                try {
                    failureReason = CmsWrapper.getLastErrorFromCMS().getFailureReason();
                    failureId = failureReason.getCode();
                } catch (Exception e) {
                }
                
                loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.FAILURE, failureId, null, failureReason, gec);
            } else if (vurw.isOperationResult()) {
                loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.SUCCESS, 0, vurw.getMobileNumbers(), OperationFailureReasons.NONE, -1);
            } else {
                // A response that is present but unsuccessful carries its own failure reason and
                // gec to the listener.
                loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.FAILURE, vurw.getFailureReason().getCode(), null, vurw.getFailureReason(), vurw.getGec());
            }
        }
        
    };
    
    /**
     * Activates the login phone number; on success that number becomes the customer id and the
     * returned unique identifier is stored for later phases.
     */
    private class ActivateUserTask extends AsyncTask<Void, Void, Void> {
        BActivateResultWrapperV3 arw = null;
        
        @Override
        protected Void doInBackground(Void... params) {
            arw = CmsWrapper.activate(Prefs.getLoginPhoneNumber());
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (arw == null) {
                int failureId = 0;
                try {
                    failureId = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                
                loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.FAILURE, failureId);
            } else if (arw.isOperationResult()) {
                // The customer id must be set first, because the activated flag and UUID on the
                // next lines are stored under it.
                Prefs.setCustomerId(Prefs.getLoginPhoneNumber());
                Prefs.setActivated(Prefs.getCustomerId(), true);
                Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
                // Stored separately because the combined-login task reads it through
                // Prefs.getSPUuid before calling the CMS.
                Prefs.setSPUuid(arw.getUniqueUserIdentifier());
                loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
            } else {
                // An unsuccessful response reports code 0, unlike the null case, which reads the
                // last CMS error.
                loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
                
            }
        }
        
    };
    
    /**
     * Performs the combined login with the stored SP UUID, saves the result for offline use, then
     * checks for a required app update before moving on to number manipulation or push token.
     */
    private class GetClrwTask extends AsyncTask<Void, Void, Void> {
        BCombinedLoginResultWrapper clrw = null;
        
        @Override
        protected Void doInBackground(Void... params) {
            
            // The identifier must be set before combinedLogin, which runs after it in this same
            // background step.
            CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
            clrw = CmsWrapper.combinedLogin();
            
            // Only a non-null result is saved for offline mode and switches the login method to
            // UPC login.
            if (clrw != null) {
                OfflineMode offlineMode = new OfflineMode(null);
                offlineMode.saveClrw(clrw);
                LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
                
            }
            // Stored even when null, so LoginManager reflects the result of the latest attempt.
            LoginManager.setClrw(clrw);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            if (clrw == null) {
                int failureReason;
                failureReason = 0;
                try {
                    failureReason = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                
                loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.FAILURE, failureReason, null);
            } else {
                // A non-null result means an update message applies; the login is closed and
                // reported as failure with that result instead of continuing.
                UPCLoginActivity.LoginResult loginResult = checkVersionUpdate(clrw);
                if (loginResult != null) {
                    // Removes the notification register state and marks the app login closed
                    // before telling the listener, so the app does not stay in a logged-in state.
                    NotificationUtils.getInstance().removeRegisterState();
                    LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
                    loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.FAILURE, 0, loginResult);
                    return;
                    
                }
                
                loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.SUCCESS, 0, null);
                // The combined-login result is put into LoginManager only while the
                // number-manipulation setting is read, since the attribute lookup reads from
                // there, and then the earlier value is restored.
                BCombinedLoginResultWrapper prev = LoginManager.getClrw();
                LoginManager.setClrw(clrw);
                Enums.UserControlledWithDefaults numberManipulation = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING));
                LoginManager.setClrw(prev);
                // Any value other than DISABLED, including one that findValue does not match, runs
                // the rules fetch, which itself ends in the push-token phase.
                if (numberManipulation != Enums.UserControlledWithDefaults.DISABLED) {
                    runRetrieveNumberManipulationLogicTask();
                } else {
                    runUpdatePushToken();
                }
                
            }
            
        }
    };
    
    /**
     * Returns which update message to show for a combined-login result, or null when none applies.
     */
    private UPCLoginActivity.LoginResult checkVersionUpdate(BCombinedLoginResultWrapper sucess) {
        
        boolean cu = sucess.isCu();
        boolean ua = sucess.isUa();
        String ul = sucess.getUl();
        String uvfi = sucess.getUvfi();
        // An update applies only when ua is set and either the version info differs from the last
        // one shown, the display flag is still set, or the update is critical; for example, ua
        // true with stored "a" and received "b" passes this check.
        if (ua && (!Prefs.getLastUpdateVersionMsg().equals(uvfi) || Prefs.getDisplayUpdateVersionMsg() || cu)) {
            // Without a non-empty link nothing is stored and null is returned, even for a critical
            // update.
            if (ul != null && !ul.equals("")) {
                // Records that the message was shown for this version info, so the next login with
                // the same uvfi passes the check only while the display flag is set or the update
                // is critical.
                Prefs.setDisplayUpdateVersionMsg(true);
                Prefs.setLastUpdateVersionMsg(uvfi);
                UpdateManager.getInstance().setUpdateVersionLink(ul);
                // A critical update takes precedence over the ordinary update result when both
                // apply.
                if (cu) {
                    return UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION;
                }
                return UPCLoginActivity.LoginResult.UPDATE_VERSION;
            }
        }
        
        return null;
    }
}
