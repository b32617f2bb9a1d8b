/*
 * Runs a phone-number validation, signup and login flow against the CMMS client API, and also
 * fetches domain lists, domain languages and language resource strings. A lazily created singleton
 * keeps the inputs of the last validation and the last validation code in its fields, and later
 * resend and signup calls read them from there. Each run method starts an AsyncTask whose
 * doInBackground makes one blocking CmmsApi call and keeps the response, plus an error code where
 * one is caught. Its onPostExecute treats a null response as FAILURE, otherwise writes preferences
 * or local stores and reports SUCCESS, and passes the result to the registered listener if one is
 * set.
 */
package com.oblezo.android.pico.login.sbb;

import android.content.Context;
import android.os.AsyncTask;

import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainLanguagesResponse;
import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.ixlator.android.cmmsclient.data.DomainListResponse;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import java.util.List;

public class SBBLoginHandler {

	/**
	 * Key under which the validation response's attributes carry the validation type; ValidateTask
	 * passes that value to the listener.
	 */
	private static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";

	private class LoginTask extends AsyncTask<Void, Void, Void>
	{

		private CmmsApiLoginResponse calr;
		/**
		 * Stays -1 unless a JsonManagerException supplies a code, so the listener gets -1 on
		 * success.
		 */
		private int errorCode = -1;
		private int httpCode;

		@Override
		protected Void doInBackground(Void... params) {
			try { 
				calr = CmmsApi.login() ;
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				httpCode = e.getHttpCode();
				Log.e(TAG, "LoginTask",e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ResultState resultState;

			// The response is null only when login threw, so FAILURE always comes with the
			// exception's error code.
			if(calr == null)
			{	
				resultState = ResultState.FAILURE;
			}else
			{
				// Turns the raw CMMS response into a CombinedLoginResultWrapper; the outcome is
				// still SUCCESS if this returns null, since success depends only on calr.
				CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);

				Prefs.setSPUuid("3");
				// Only a parsed result is saved for offline mode and switches the login method.
				if (clrw != null)
				{
					OfflineMode offlineMode = new OfflineMode(null);
					offlineMode.saveClrw(clrw);
					LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
				}

				// Stored on LoginManager whether or not parsing produced a result.
				LoginManager.setClrw(clrw);
				Prefs2.setString(PF.DEVICE_UNIQUE_ID,PicoUtils.getIMEI(AndroidAdapter.getContext()));
				Prefs2.setLong(PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());
				Prefs2.setLong(PF.LAST_TIME_LOGIN, System.currentTimeMillis());

				resultState = ResultState.SUCCESS;

			}
			Log.d(TAG, "LoginTask: " + resultState);	
			
			if(loginGuiListener != null)
				loginGuiListener.onLoginResult(resultState,errorCode);
		}		
	}

	private class SignupTask extends AsyncTask<Void, Void, Void>
	{
		private CmmsApiSignupResponse casr;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) { 
			// Captured before signup so onPostExecute can tell whether the account behind the
			// device changed.
			oldUserName = CmmsApi.getUserName(); 
			Log.d(TAG, "old username: " + oldUserName);
			try {
				// Set before the call, so the address book is flagged for clearing even if signup
				// then fails.
				Prefs2.setBoolean(PF.PALTEL_CLEAR_ADDRESSBOOK, true);
				casr = CmmsApi.signup(validationCode);
			} catch (com.ixlator.android.cmmsclient.data.JsonManagerException e) {

				errorCode = e.getErrorCode();
				Log.e(TAG, "SignupTask",e);
			} catch (Throwable t){
				Log.e(TAG, "SignupTask Throwable",t);

			}
			return null; 
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ResultState resultState;
			String phoneNumber = null ;

			if(casr == null)
			{	
				resultState = ResultState.FAILURE;
			}else
			{
				resultState = ResultState.SUCCESS;
				String newUserName = CmmsApi.getUserName();
				Log.d(TAG, "new username: " + newUserName);
				Log.d(TAG, "new user: " + !newUserName.equals(oldUserName));

				// a different user signed up: drop the previous user's local data
				if(!newUserName.equals(oldUserName)){
					DBTables.getInstance().clear();
					Prefs2.setBoolean(PF.FIRST_SYNC_FLAG, true);
					Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);

				}else {
					Prefs2.setBoolean(PF.FIRST_SYNC_FLAG, false);
				}
				// The stored push token is dropped after every successful signup.
				Prefs2.setString(PF.FCM_PUSH_TOKEN, null);
				Log.d(TAG,"casr.getPhoneNumber(): " + casr.getPhoneNumber());
				// Passed to the listener; it stays null on failure.
				phoneNumber = casr.getPhoneNumber();

			}

			Log.d(TAG, "SignupTask: " + resultState);			
			if(loginGuiListener != null)
			loginGuiListener.onSignupResult(phoneNumber,resultState, errorCode);

		}
	}

	private class ValidateTask extends AsyncTask<Void, Void, Void>
	{
		private CmmsApiPhoneValidationResponse capvr;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) { 
			try {
				// Reads the landline, mobile, country, language, method and pass key last stored
				// by runValidate, and the passive flag read in the constructor.
				capvr = CmmsApi.validateMobileNumberSBB(sbbNumber, mobileNumber, country, language, PASSIVE_VALIDATION, validateMethod, passKey);
			} catch (com.ixlator.android.cmmsclient.data.JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "ValidateTask",e);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "ValidateTask Throwable",t);


			}
			return null; 
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ResultState resultState;
			boolean alreadyInstalled = false;
			String validationMethod = null ;

			if(capvr == null)
			{	
				resultState = ResultState.FAILURE;
			}else
			{
				alreadyInstalled = capvr.isAlreadyInstalled();
				// Stays null on failure; on success it is whatever the response attributes hold
				// under VALIDATION_TYPE.
				validationMethod = (String)capvr.getAttributes().get(VALIDATION_TYPE);

				resultState = ResultState.SUCCESS;
			}

			Log.d(TAG, "ValidateTask: " + resultState);	
			if(loginGuiListener != null)
			loginGuiListener.onValidateResult(resultState,errorCode, alreadyInstalled,validationMethod);
		}
	}

	private class ResendCodeTask extends AsyncTask<Void, Void, Void>
	{
		private CmmsApiPhoneValidationResponse capvr;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) { 
			try {
				// a resend always goes through IVR
				capvr = CmmsApi.validateMobileNumberSBB(sbbNumber, mobileNumber, country, language, PASSIVE_VALIDATION, "IVR", passKey);
			} catch (com.ixlator.android.cmmsclient.data.JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "ResendCodeTask",e);
			}
			return null; 
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ResultState resultState;

			// Only a JsonManagerException is caught here, giving FAILURE with its code.
			if(capvr == null)
			{	
				resultState = ResultState.FAILURE;
			}else
			{
				resultState = ResultState.SUCCESS;
			}
			Log.d(TAG, "ResendCodeTask: " + resultState);	
			
			if(loginGuiListener != null)
			loginGuiListener.onReSendResult(resultState,errorCode);
		}
	}

	private class RetrieveDomainsTask extends AsyncTask<Void, Void, Void>
	{
		private DomainListResponse dlr;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) { 
			try {
				dlr = CmmsApi.getDomainList();
			}catch (Exception e){
				Log.e(TAG, "getDomainList error: " + e);
			}
			return null; 
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ResultState resultState;
			List<DomainListObject> domains = null;

			if(dlr == null)
			{	
				resultState = ResultState.FAILURE;
			}else
			{
				resultState = ResultState.SUCCESS;
				// On failure the listener gets a null list.
				domains =  dlr.getDomainListObjects();
			}

			Log.d(TAG, "RetrieveDomainsTask: " + resultState);	
			
			if(loginGuiListener != null)
			loginGuiListener.onGetDomainList(resultState, domains);
		}
	}

	private class RetrieveLanguagesTask extends AsyncTask<Void, Void, Void>
	{
		private DomainLanguagesResponse dlr;

		@Override

		protected Void doInBackground(Void... params) 
		{
			// Falls back to the default_domain_name resource when no domain has been saved.
			String domain = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
			Context context = AndroidAdapter.getContext();
			if(domain == null)
			{
				domain = context.getString(R.string.default_domain_name);
			}

			String product = "Android";
			try {	
				// The product is sent as "android".
				dlr = CmmsApi.getDomainLanguages(domain, product.toLowerCase());
			} catch (JsonManagerException e) {
				Log.d(TAG, "oops: "+e.getMessage());
				// On error dlr stays null, which onPostExecute reports as FAILURE.
				return null;
			}
			Log.d(TAG,"success");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState resultState;

			// A response without a language list counts as FAILURE too.
			if(dlr == null || dlr.getDomainLanguages()==null)
			{	
				Log.d(TAG,"dlr = null ");

				resultState = ResultState.FAILURE;
			}else
			{
				resultState = ResultState.SUCCESS;
				Log.d(TAG, "dlr is not empty ");
				// Persists the returned language entities through LanguageManager.
				LanguageManager.getInstance().saveDomainLanguagesEntity(dlr.getDomainLanguageEntities());
			}
			Log.d(TAG, "ClientLanguageResourceResultWrapper: "+resultState);
			
			if(loginGuiListener != null)
				loginGuiListener.onRetrieveClientLanguagesResult(resultState);
		}
	}


	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void>
	{
		private ClientLanguageResourceResultWrapper clrrw;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) { 
			String domainName = Prefs2.getString(PF.UPC_DOMAIN);
			// Same domain fallback as RetrieveLanguagesTask.
			if(domainName == null)
			{
				Context context = AndroidAdapter.getContext();
				domainName = context.getString(R.string.default_domain_name);
			}
			String productName = "Android";

			// Sends the current language ID and resource version from ResourceManager with
			// XmlParser's file name; exceptions are not caught here.
			clrrw = CmmsApi.getClientLanguageResource(domainName,ResourceManager.getInstance().getLanguageID(),
					productName,String.valueOf(ResourceManager.getInstance().getVersion()),XmlParser.xmlfileName,true);

			return null; 
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState resultState;

			// FAILURE when there is no wrapper or its operation result is false.
			if(clrrw == null || (!clrrw.isOperationResult()))
			{	
				resultState = ResultState.FAILURE;
			}else
			{
				// Only failure reason NONE triggers parsing of the new language file; any other
				// reason still reports SUCCESS and leaves the current strings in place.
				if(clrrw.getFailureReason()==LanguageResourceFailureReason.NONE){
					XmlParser parser = new XmlParser();
					Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() +
							" version: " + clrrw.getLanguageVerion());
					parser.parse(clrrw.getLanguageCode());
				}
				resultState = ResultState.SUCCESS;
			}
			Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);
			
			if(loginGuiListener != null)
			loginGuiListener.onGetClientLanguageResourcesResult(resultState);
		}
	}

	private static SBBLoginHandler instance = null;
	private SBBLoginGuiListener loginGuiListener;
	/**
	 * Set by most run methods to the phase they start; runResendCode leaves it unchanged.
	 */
	private LoginPhase lastLoginPhase;
	/**
	 * Fields from sbbNumber to validateMethod hold the inputs of the last runValidate and
	 * runSignup calls, which the tasks read on their background threads.
	 */
	private String sbbNumber;
	private String mobileNumber;
	private String passKey;
	private String country;
	private String language;
	private String validationCode;
	private String validateMethod;
	private int inStatus;
	private static final String TAG = "SBBLoginHandler";
	private String pushToken;
	private String oldUserName;
	private String userName;
	/**
	 * Read once in the constructor from a boolean string resource and sent with every validation
	 * and resend request.
	 */
	private boolean PASSIVE_VALIDATION;


	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized SBBLoginHandler getInstance() {
		if(instance == null) {
			instance = new SBBLoginHandler();
		}
		return instance;
	}

	private SBBLoginHandler()
	{	
		// Loads the stored user name once, at creation of the singleton.
		userName =  Prefs2.getString(PF.PELEPHONE_USERNAME);
		PASSIVE_VALIDATION=  PicoUtils.getStringBoolean(R.string.passive_validation);
	}

	public enum LoginPhase{
		RETRIEVE_DOMAINS, RETRIEVE_STRINGS, VALIDATE, RESEND, SIGNUP, LOGIN,
		UPDATE_PUSH_TOKEN, CHECK_ADDRESS_BOOK_RECORDS, RETRIEVE_LANGUAGES
	}

	/**
	 * Replaces any earlier listener; with null, task results are only logged.
	 */
	public void setLoginGuiListener(SBBLoginGuiListener l){
		loginGuiListener = l;
	}



	public void runGetDomains()
	{
		lastLoginPhase = LoginPhase.RETRIEVE_DOMAINS;
		Log.d(TAG, "LoginPhase: "+ lastLoginPhase);	
		new RetrieveDomainsTask().execute();
	}

	public void runRetrieveClientLanauges()
	{
		lastLoginPhase = LoginPhase.RETRIEVE_LANGUAGES;
		Log.d(TAG, "LoginPhase: "+ lastLoginPhase);	
		new RetrieveLanguagesTask().execute();
	}

	public void runGetClientLanguageResources()
	{
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: "+ lastLoginPhase);	
		new RetrieveStringsTask().execute();
	}

	/**
	 * Reuses the numbers, pass key, country and language stored by the last full call; before any
	 * such call they are null.
	 */
	public void runValidate(String method)
	{
		runValidate(sbbNumber,mobileNumber,passKey,country,language,method);
	}

	public void runValidate(String sbbLandlineNumber, String cellularNumber,String passKey,String country,String language, String method)
	{	
		lastLoginPhase = LoginPhase.VALIDATE;
		Log.d(TAG, "LoginPhase: "+ lastLoginPhase);	
		sbbNumber = sbbLandlineNumber;
		mobileNumber = cellularNumber;
		validateMethod = method;
		this.passKey = passKey;
		this.country = country;
		this.language = language;
		// Persists the validation inputs, with the domain copied from UPC_DOMAIN at this moment.
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, sbbNumber);
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_DOMAIN, Prefs2.getString(Prefs2.PF.UPC_DOMAIN));
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, passKey);
		new ValidateTask().execute();

	}
	/**
	 * Resends through IVR using the values kept from the last runValidate, so that call must come
	 * first.
	 */
	public void runResendCode()
	{
		new ResendCodeTask().execute();

	}
	public void runSignup()
	{
		// Uses the code stored by the last runSignup(String); null if none was given.
		runSignup(validationCode);
	}


	public void runSignup(String validationCode)
	{		
		lastLoginPhase = LoginPhase.SIGNUP;
		Log.d(TAG, "LoginPhase: "+ lastLoginPhase);	
		
		// Kept in a field because SignupTask reads it in doInBackground, and the no-argument
		// runSignup reuses it.
		this.validationCode = validationCode;
		new SignupTask().execute();
	}

	public void runLogin()
	{
		lastLoginPhase = LoginPhase.LOGIN;
		Log.d(TAG, "LoginPhase: "+ lastLoginPhase);	

		// LoginTask takes no inputs from this handler; CmmsApi.login() supplies whatever the
		// request needs.
		new LoginTask().execute();
	}

}
