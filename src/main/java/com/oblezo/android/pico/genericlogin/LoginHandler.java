/*
 * Runs the app's login as a chain of background tasks: each phase makes one server call off the
 * main thread, then on the main thread reports to the LoginGuiListener and, on success, starts the
 * next phase. The usual order is token, then language strings, then authentication, then
 * activation (only for accounts not yet activated), then the combined login result, which is
 * finally checked for a pending app update. Authentication starts automatically only when
 * remember-me and a saved username exist. The singleton holds the credentials, the last phase
 * started and two flags that let a domain change reload strings and then resume after
 * authentication.
 */
package com.oblezo.android.pico.genericlogin;

import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

public class LoginHandler {
	
	private static final String TAG = "LoginHandler";
	/**
	 * Created lazily by getInstance and shared by every task, so all phases see the same
	 * credentials and flags.
	 */
	private static LoginHandler instance;
	private LoginGuiListener loginGuiListener;
	
	private String userName;
	private String password;
	/**
	 * Both flags are set together by AuthenticateUserTask when the domain differs from the loaded
	 * resources. newDomainflag is cleared in RetrieveStringsTask's background step,
	 * bypassAuthenticate in its onPostExecute.
	 */
	private boolean bypassAuthenticate = false;
	private boolean newDomainflag = false;
	
	public enum LoginPhase{GET_TOKEN, RETRIEVE_STRINGS, AUTHENTICATE_USER, ACTIVATE_USER, GET_CLRW, UPDATE_PUSH_TOKEN};
	/**
	 * Records the phase last started, not the last finished, so after a failure it names the phase
	 * that failed.
	 */
	private LoginPhase lastLoginPhase;
	
	
	/**
	 * Synchronized so two first calls cannot each build their own instance and split the shared
	 * state.
	 */
	public static synchronized LoginHandler getInstance() {
	    if (instance == null) {
	        instance = new LoginHandler();
	    }

	    return instance;
	}
	
	/**
	 * Every task's onPostExecute calls this listener without a null check, so it must be set
	 * before runGetToken.
	 */
	public void setPhoneListener(LoginGuiListener listener) {
		this.loginGuiListener = listener;
	}
	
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
	
	/************ Login phases ************/
	
	public void runGetToken() {
		// Each run method records its phase and then starts a new task, because an AsyncTask
		// instance can execute only once.
		lastLoginPhase = LoginPhase.GET_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetTokenTask().execute(new Void[0]);
	}
	
	public void runGetClientLanguageResources() {
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveStringsTask().execute(new Void[0]);
	}
	
	public void runAuthenticateUser() {
		lastLoginPhase = LoginPhase.AUTHENTICATE_USER;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new AuthenticateUserTask().execute(new Void[0]);
	}
	
	public void runActivateUser() {
		lastLoginPhase = LoginPhase.ACTIVATE_USER;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new ActivateUserTask().execute(new Void[0]);
	}
	
	public void runGetClrw() {
		lastLoginPhase = LoginPhase.GET_CLRW;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetClrwTask().execute(new Void[0]);
	}
	
	/**
	 * Returns null when no update prompt is due, otherwise CRITICAL_UPDATE_VERSION or
	 * UPDATE_VERSION. It also stores the link and marks the message as shown.
	 */
	private UPCLoginActivity.LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
	    boolean isUpdateCritical = clrw.isCu();
	    boolean isUpdateAvailable = clrw.isUa();
	    String updateVersionLink = clrw.getUl();
	    String updateVersionTime = clrw.getUvfi();

	    if (isUpdateAvailable) {
	        UPCLoginActivity.LoginResult result = null;

	        // Prompts when the update identifier differs from the stored one, when the display
	        // flag is still set, or when the update is critical. With the same identifier, a
	        // cleared flag and a non-critical update, it returns null. The stored value is
	        // dereferenced, so getLastUpdateVersionMsg must not return null.
	        if ( !Prefs.getLastUpdateVersionMsg().equals(updateVersionTime) || Prefs.getDisplayUpdateVersionMsg() || isUpdateCritical) {
	            // A null or empty link gives no prompt, even for a critical update.
	            if (updateVersionLink != null && !updateVersionLink.equals("")) {
	                Prefs.setDisplayUpdateVersionMsg(true);
                    Prefs.setLastUpdateVersionMsg(updateVersionTime);
                    UpdateManager.getInstance().setUpdateVersionLink(updateVersionLink);
                    result = (isUpdateCritical ? UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION : UPCLoginActivity.LoginResult.UPDATE_VERSION);
                }
            }
	        return result;
	    } 
	    
	    return null;
	}
	
	/**
	 * Continues after a successful authentication, with customerId formed as user@domain, e.g.
	 * "user1" and "corp" give "user1@corp". An activated account with a stored UUID goes straight
	 * to GetClrw. Otherwise activation runs if terms were approved, or else the terms screen
	 * opens.
	 */
	private void onAuthenticateUserTaskSuccess() {
	    String customerId = userName + "@" + Prefs.getDomain();
	    if ( Prefs.isActivated(customerId) && Prefs.getUUID(customerId) != null ){
            Prefs.setSPUuid( Prefs.getUUID(customerId) );
            loginGuiListener.onAuthenticateResult( LoginGuiListener.ResultState.SUCCESS, 0 );
            runGetClrw();
        } else if ( Prefs.isTAndCApproved(Prefs.getCustomerId()) )
            runActivateUser();
        else {
            loginGuiListener.openTCScreen();
        }
	}
	
	/****************************************************/
	/************ Login  phases AsyncTasks **************/
	/****************************************************/
	
	private class GetTokenTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
		 * the main thread.
		 */
		private boolean success = false;
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LoginGuiListener.ResultState state = success ? LoginGuiListener.ResultState.SUCCESS : LoginGuiListener.ResultState.FAILURE;
			loginGuiListener.onGetTokenResult(state, 0);
			
			 // On failure the chain stops here, and restarting it is left to whoever calls
			 // runGetToken.
			 if (success) {
				 runGetClientLanguageResources();
			 }
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			success = LoginManager.performGetToken();
			return null;
		}
	}
	
	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
		private ClientLanguageResourceResultWrapper clrrw;
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Copied and cleared at once, so one domain change affects exactly one reload.
			boolean bypass = bypassAuthenticate;
			bypassAuthenticate = false;
			    
			// A positive operation result counts as success. Only failure reason NONE means a new
			// file is parsed; other reasons keep the current strings.
			if ( clrrw != null && clrrw.isOperationResult() ) {
                if ( clrrw.getFailureReason() == LanguageResourceFailureReason.NONE ) {
                    XmlParser parser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    parser.parse(clrrw.getLanguageCode());
                }
                loginGuiListener.onGetClientLanguageResourcesResult(LoginGuiListener.ResultState.SUCCESS, 0);
                
                // Bypass path: authentication already succeeded before the domain change, so the
                // chain skips straight to the post-authentication step.
                if ( bypass )
                    onAuthenticateUserTaskSuccess();
                else {
                    // Without remember-me and a saved username the chain ends here, and
                    // authentication must be started by another call to runAuthenticateUser.
                    if ( Prefs.getRememberMe() && Prefs.getUsername() != null ) {
                        LoginHandler.getInstance().setUserName( Prefs.getUsername() );
                        LoginHandler.getInstance().runAuthenticateUser();
                    }
                }
            } else {
                loginGuiListener.onGetClientLanguageResourcesResult(LoginGuiListener.ResultState.FAILURE, 0);
            }
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			String domain = Prefs.getDomain();
			// Falls back to the built-in default domain when none is stored.
			if ( domain == null )
                domain = AndroidAdapter.getContext().getString( R.string.default_domain_name );
            
            int version;
            // Sends -1 as the version only for the first reload after a domain change, then uses
            // the cached version again.
            if ( newDomainflag ) {
                version = -1;
                newDomainflag = false;
            } else
                version = ResourceManager.getInstance().getVersion();
            
            clrrw = CmsWrapper.getClientLanguageResource(domain, ResourceManager.getInstance().getLanguageID(), 
                "Android", String.valueOf(version), XmlParser.xmlfileName);
		
			return null;
		}
	}
	
	private class AuthenticateUserTask extends AsyncTask<Void, Void, Void> {
		private BAuthenticateResultWrapper arw = null;
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Uses the same user@domain form as onAuthenticateUserTaskSuccess, so both key the
			// same preferences.
			String uid = userName + "@" + Prefs.getDomain();
			
			if (arw == null) {
				// The reason stays 0 when no last error can be read, because any exception from
				// the lookup chain is swallowed.
				int reason = 0;
                try {
                    reason = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
				loginGuiListener.onAuthenticateResult(LoginGuiListener.ResultState.FAILURE, reason);
			} else {
			    Prefs.setCustomerId(uid);				
				if (arw.isOperationResult() ) {
				    // Compares the domain of the loaded resource set with the stored domain, to
				    // see whether strings belong to another domain.
				    if ( ResourceManager.getInstance().getCurrentSto().getDomainID().equals(Prefs.getDomain()) ) {
                        onAuthenticateUserTaskSuccess();
                    } else {
                        // Domain changed: reload the language resources for the new domain,
                        // then continue as already authenticated.
                        newDomainflag = true;
                	    bypassAuthenticate = true;
                        runGetClientLanguageResources();
                    }
				} else if (arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {						
				    Prefs.setActivated(uid, false);
                    runActivateUser();
				} else {
					loginGuiListener.onAuthenticateResult(LoginGuiListener.ResultState.FAILURE, 0);
				}
            }
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
		    // Saves the previous customer id before it is cleared in both branches. A non-null
		    // response sets it again in onPostExecute.
		    Prefs.setLastCustomerId(Prefs.getCustomerId());			
            // Remember-me with a stored customer id uses secondAuthenticate with the saved
            // username and no password. Otherwise firstAuthenticate gets the lowercased entered
            // name, so userName must be non-null there.
            if ( Prefs.getRememberMe() && Prefs.getCustomerId() != null) {
                Prefs.setCustomerId(null);
                arw = CmsWrapper.secondAuthenticate( Prefs.getUsername(), Prefs.getDomain() );
			} else {
                Prefs.setCustomerId(null);
                arw = CmsWrapper.firstAuthenticate( userName.toLowerCase() , password , Prefs.getDomain());
            }
			return null;
		}
	}
	
	private class ActivateUserTask extends AsyncTask<Void, Void, Void> {
		private BActivateResultWrapperV2 arw = null;
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (arw == null) {
				int reason = 0;
				try {
                    reason = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();     
                } catch (Exception e) {
                }
				loginGuiListener.onActivateResult(LoginGuiListener.ResultState.FAILURE, reason);
			} else {			    
				if (arw.isOperationResult()) {
				    // Stores the activated mark and UUID under the customer id, which
				    // onAuthenticateUserTaskSuccess checks on later logins to skip activation.
				    Prefs.setCustomerId(userName + "@" + Prefs.getDomain());
					Prefs.setActivated( Prefs.getCustomerId() , true );
					Prefs.setUUID( Prefs.getCustomerId() , arw.getUniqueUserIdentifier() );
					Prefs.setSPUuid( arw.getUniqueUserIdentifier() );
					loginGuiListener.onActivateResult(LoginGuiListener.ResultState.SUCCESS, 0);
					runGetClrw();
				} else 
					loginGuiListener.onActivateResult(LoginGuiListener.ResultState.FAILURE, 0);
			}
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			arw = CmsWrapper.activateV2(userName.toLowerCase(), password, Prefs.getDomain(), "-1");
			return null;
		}
	}
	
	private class GetClrwTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written in the background step, and null here means the combined login returned nothing.
		 */
		BCombinedLoginResultWrapper clrw = null;
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (clrw == null) {
				int reason = 0;
                try {
                    reason = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                loginGuiListener.onGetClrwResult(LoginGuiListener.ResultState.FAILURE, reason, null);
			} else {
			    // A due update overrides success: push registration is removed, the app state is
			    // closed, and the listener gets FAILURE with the update kind.
			    UPCLoginActivity.LoginResult versionResult = checkVersionUpdate(clrw);
			    if ( versionResult != null ) {
                    NotificationUtils.getInstance().removeRegisterState();
                    LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
                    loginGuiListener.onGetClrwResult(LoginGuiListener.ResultState.FAILURE, 0, versionResult);
                    return;
                }
			    loginGuiListener.onGetClrwResult(LoginGuiListener.ResultState.SUCCESS, 0, null);
			}
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// The UUID from activation or a stored login must be set on the wrapper before
			// combinedLogin runs.
			CmsWrapper.setUniqueUserIdentifier( Prefs.getSPUuid() );
            clrw = CmsWrapper.combinedLogin();
            if (clrw != null) {
                // Only a non-null result is saved for offline mode and marks the login method, but
                // setClrw is called with null as well.
                new OfflineMode(null).saveClrw(clrw);
                LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
            }
            LoginManager.setClrw(clrw);
			return null;
		}
	}
}
