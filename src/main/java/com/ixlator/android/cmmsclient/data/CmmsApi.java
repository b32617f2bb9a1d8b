/*
 * Acts as a static front door to the CMMS service: it keeps the session in static fields and
 * forwards each request to one CmmsManager. The session fields are the credentials, domain,
 * validation request id, configuration version and device parameters, and most are mirrored into
 * CmmsPrefs. init must run first, because it creates the prefs and the manager that almost every
 * other method uses. The usual order is validateMobileNumber or validateMobileNumberSBB, which
 * stores a request id, then signup with the PIN, which saves credentials, then login. Most methods
 * convert between the internal request and response types and the public CmmsApi* types one field
 * at a time. The string "-" in userName and password marks that no account is stored.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiAdditionalIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiApplicationUserAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.api.CmmsApiBlackListManipulationInstruction;
import com.ixlator.android.cmmsclient.api.CmmsApiContactsRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSingleUserRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialPrivacySettings;
import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.rest.android.cmsclient.data.SpecialType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CmmsApi {

	private static final String TAG = "CmmsApi";
	/**
	 * Created by init and used for every network call and for the base URL, credentials and
	 * timeouts, so any method called before init fails on this null field.
	 */
	private static CmmsManager cmmsManager;
	/**
	 * Index into urls of the base URL in use, saved under "urlPosition" so the same server is
	 * reused after a restart; -1 means none has been chosen.
	 */
	public static int urlPosition = -1;
	private static String[] urls;
	/**
	 * Device parameters built once in init and passed to the manager with login, keep-alive,
	 * signup, device reassignment and call-info requests.
	 */
	private static MobileDeviceParams mdp;
	/**
	 * Holds the passiveValidation flag from the latest validateMobileNumber or
	 * validateMobileNumberSBB call.
	 */
	private static boolean passiveValidation;
	private static CmmsPrefs prefs;
	/**
	 * "-" (the default read from prefs) means not signed up; every guard that rejects a call
	 * treats both null and "-" that way.
	 */
	private static String userName;
	private static String password;
	private static String domain;
	private static Context context;
	private static String xx_yy;
	/**
	 * Validation request id set by either validate method and sent with signup and
	 * assignAdditionalIdentity; only the SBB variant also writes it to prefs.
	 */
	private static String requestId;
	/**
	 * Defaults to "-" from prefs, replaced by the value each successful login returns, and sent
	 * with keep-alive requests.
	 */
	private static String clientConfigurationVersion;
	private static final String VERSION = "1.0.30";

	private static Random random = new Random();

	/* methods for random selecting base URL */
	public static void randomizeUrls() {
		// nextInt gives a value in [0, urls.length), so with 3 URLs the index is 0, 1 or 2; an
		// empty array makes nextInt throw. prefs and cmmsManager must already exist.
		urlPosition = random.nextInt(urls.length);
		Log.d(TAG, "randomizeUrls, new urlPosition: " + urlPosition);
		prefs.putInt("urlPosition", urlPosition);
		cmmsManager.setBaseUrl(urls[urlPosition]);
	}

	public static void incUrls() {
		// Round-robin step: with 3 URLs, position 2 wraps to 0, and the initial -1 becomes 0.
		urlPosition = (urlPosition + 1) % urls.length;
		Log.d(TAG, "incUrls, new urlPosition: " + urlPosition);
		prefs.putInt("urlPosition", urlPosition);
		cmmsManager.setBaseUrl(urls[urlPosition]);
	}

	public static void setUrls(String[] urls) {
		CmmsApi.urls = urls;
		// Reuses the saved index when it still fits the list. For example, a saved index of 4 with
		// a list of 3 URLs is out of range, so a new index is drawn at random instead.
		urlPosition = prefs.getInt("urlPosition", -1);
		if (urlPosition == -1 || urlPosition >= urls.length)
			randomizeUrls();
		else
			cmmsManager.setBaseUrl(urls[urlPosition]);
	}

	/*********************************************/

	public static void init(Context context, String[] urls, String clientId,
			String xx_yy, int appVersionName, int appVersionCode,
			int osVersionCode, String vendor, String model, String udid,
			boolean ignoreImsi, boolean ignoreCredential, String devicePrefix) {
		// Passes a null clientVersion, which the full overload skips, so the manager keeps its own
		// version value.
		init(context, urls, clientId, xx_yy, appVersionName, appVersionCode,
				osVersionCode, vendor, model, udid, ignoreImsi, null,
				ignoreCredential, devicePrefix);
	}

	public static void init(Context context, String[] urls, String clientId,
			String xx_yy, int appVersionName, int appVersionCode,
			int osVersionCode, String vendor, String model, String udid,
			boolean ignoreImsi, String clientVersion, boolean ignoreCredential,
			String devicePrefix) {
		// The arguments are checked before any state is touched, so a rejected call leaves the
		// earlier session as it was.
		if (context == null)
			throw new IllegalArgumentException(
					"Invalid null context argument passed to init");
		if (urls == null)
			throw new IllegalArgumentException(
					"Invalid null CMMS url argument passed to init");
		if (xx_yy == null)
			throw new IllegalArgumentException(
					"Invalid null xx_yy language argument passed to init");

		// Prefs are created first because setUrls and the credential reads below both depend on
		// them.
		prefs = new CmmsPrefs(context);

		cmmsManager = new CmmsManager();

		// Spaces and hyphens in the OS release are replaced by underscores, so "4.4-beta 2"
		// becomes "4_4"… more precisely "4.4_beta_2", leaving hyphens only between the fixed parts
		// of the agent string.
		String userAgent = "Android-MV-"
				+ DeviceUtils.getVersionName(context) + "-AndroidOS-"
				+ Build.VERSION.RELEASE.replace('-', '_').replace(' ', '_');
		cmmsManager.setUserAgent(userAgent);

		String deviceId;
		// Reading the subscriber id can throw, for example a SecurityException when the
		// phone-state permission is missing. Throwable is caught so init still finishes, with an
		// empty id.
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			deviceId = mTelephonyMgr.getSubscriberId();
			if (ignoreImsi || deviceId == null)
				deviceId = "";
		} catch (Throwable e) {
			Log.d(TAG, "IMSI not allowed", e);
			deviceId = "";
		}
		// The id sent is the prefix followed by the subscriber id, or the prefix alone when the id
		// is ignored or unavailable; Java string concatenation turns a null prefix into "null".
		cmmsManager.setDeviceId(devicePrefix + deviceId);

		// setUrls runs only after the manager exists, because it sets the manager's base URL.
		setUrls(urls);

		// A null or empty clientVersion leaves the manager's version untouched; any other value
		// overrides it.
		if (clientVersion == null || clientVersion.equals(""))
			// do nothing if client Version is empty
			;
		else
			cmmsManager.setVersion(clientVersion);

		cmmsManager.setEndPoint(clientId);

		if (ignoreCredential)
			cmmsManager.trustAllKeys();

		// The saved context and xx_yy are what later calls use as the signal that init has run
		// (see the context checks before prefs writes).
		CmmsApi.mdp = new MobileDeviceParams(context, xx_yy, appVersionName,
				appVersionCode, osVersionCode, vendor, model, udid, ignoreImsi,
				devicePrefix);
		CmmsApi.context = context;
		CmmsApi.xx_yy = xx_yy;

		// Restores the stored account; the "-" defaults mean nothing is stored, which makes login
		// and the signed-up guards refuse to run.
		userName = prefs.getString("userName", "-");
		password = prefs.getString("password", "-");
		// The domain has no sentinel: it stays null, and the manager is not told anything, until a
		// credential lookup has saved one.
		domain = prefs.getString("domain", null);

		if (domain != null) {
			Log.d(TAG, "set domain: " + domain);
			setDomainName(domain);
		}

		clientConfigurationVersion = prefs.getString(
				"clientConfigurationVersion", "-");

		// The manager gets the stored credentials even when they are the "-" placeholders.
		cmmsManager.setCradentials(userName, password);
		cmmsManager.setClientConfigurationVersion(clientConfigurationVersion);

		Log.i(TAG, "CMMS Version: " + VERSION);

	}

	public static String getUserName() {
		return userName;
	}

	public static String getPassword() {
		return password;
	}

	public static String getDomain() {
		return domain;
	}

	public static void setDomainName(String domainName) {
		cmmsManager.setDomainName(domainName);
	}

	public static String getClientConfigurationVersion() {
		return clientConfigurationVersion;
	}

	/**
	 * Re-reads the saved user name whenever init has run, so a name written by updateUserName,
	 * which changes only the prefs, becomes the in-memory name here. Before init, context and
	 * userName are both null and the result is false.
	 */
	public static boolean isInitialized() {
		if (context != null)
			userName = prefs.getString("userName", "-");
		return (userName != null && !userName.equals("-"));
	}

	public static void setLogLevel(int logLevel) {
		Log.setLogLevel(logLevel);
	}

	/**
	 * The domain, keep-alive and validation calls skip the signed-up check because they are used
	 * before an account exists.
	 */
	public static DomainListResponse getDomainList()
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		return cmmsManager.getDomains();
	}

	public static DomainByMDNResponse getDomainByMDN(String mdn)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		return cmmsManager.getDomainByMDN(mdn);
	}

	public static DomainLanguagesResponse getDomainLanguages(String domainName,
			String userLocale) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		return cmmsManager.getDomainLanguages(domainName, userLocale);
	}

	/**
	 * Sends the device parameters together with the last configuration version received from
	 * login, or "-" if none has been received yet.
	 */
	public static KeepAliveResponse checkKeepAlive() throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		return cmmsManager.checkKeepAlive(mdp, clientConfigurationVersion);
	}

	/**
	 * The returned request id is kept only in memory, so signup after a process restart cannot
	 * find it, unlike with validateMobileNumberSBB.
	 */
	public static CmmsApiPhoneValidationResponse validateMobileNumber(
			String mobileNumber, String email, String mobileNumberCountry,
			String username, boolean passiveValidation, String mobileOS,
			String deviceID, String deviceModel, String userLang)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		CmmsApi.passiveValidation = passiveValidation;

		PhoneValidationResponse r = cmmsManager.validateMobileNumber(
				mobileNumber, email, mobileNumberCountry, username,
				passiveValidation, mobileOS, deviceID, deviceModel, userLang);

		requestId = r.getRequestId();
		return new CmmsApiPhoneValidationResponse(requestId, r.getAttributes());

	}

	public static CmmsApiPhoneValidationResponse validateMobileNumberSBB(
			String mobileNumber, String email, String mobileNumberCountry,
			String username, boolean passiveValidation, String UUID,
			String messageBrand) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		CmmsApi.passiveValidation = passiveValidation;

		PhoneValidationResponse r = cmmsManager.validateMobileNumberSBB(
				mobileNumber, email, mobileNumberCountry, username,
				passiveValidation, UUID, messageBrand);

		requestId = r.getRequestId();

		// Persisting the id lets signup recover it from prefs when the in-memory value has been
		// lost.
		prefs.putString("requestId", requestId);

		return new CmmsApiPhoneValidationResponse(requestId, r.getAttributes());

	}

	/**
	 * Checks run in a fixed order: a null PIN fails first, then the request id is taken from
	 * memory or else from prefs. The new credentials are stored in the fields, the manager and the
	 * prefs before the response lists are converted into the public types.
	 */
	public static CmmsApiSignupResponse signup(String pinCode)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		if (pinCode == null)
			throw new JsonManagerException(
					"Validation is required before signup",
					SpecialType.AUTHENTICATE_ERROR);

		if (requestId == null) {
			requestId = prefs.getString("requestId", null);
			if (requestId == null)
				throw new JsonManagerException(
						"Validation is required before signup",
						SpecialType.AUTHENTICATE_ERROR);
		}

		SignupResponse response = cmmsManager.signup(requestId, pinCode, mdp);

		userName = response.getUsername();
		password = response.getPassword();

		// Credentials go to the manager immediately, so the very next request authenticates as the
		// newly created user.
		cmmsManager.setCradentials(userName, password);

		// Prefs are written only after init has stored a context; otherwise the credentials live
		// in memory for this process alone.
		if (context != null) {
			prefs.putString("userName", userName);
			prefs.putString("password", password);
		}

		Log.d(TAG, "Saved user name " + userName + " and password in the cache");

		List<AdditionalIdentity> aAI = response.getKnownAdditionalIdentities();
		List<CmmsApiAdditionalIdentity> aAAI = new ArrayList<CmmsApiAdditionalIdentity>();
		for (AdditionalIdentity ai : aAI) {
			aAAI.add(new CmmsApiAdditionalIdentity(ai.getId(), ai
					.getPhoneNumber()));
		}

		List<SocialIdentity> sI = response.getKnownSocialIdentities();
		List<CmmsApiSocialIdentity> aSI = new ArrayList<CmmsApiSocialIdentity>();
		for (SocialIdentity si : sI) {
			aSI.add(new CmmsApiSocialIdentity(si.getId(), si.getType(), si
					.getSocialId(), si.getName(), si.getEmail(), si
					.getImageUrl()));
		}

		LoginResponse lr = response.getLoginResponse();
		List<CmmsApiResourceAllocation> aRA = new ArrayList<CmmsApiResourceAllocation>();
		for (ResourceAllocation ra : lr.getResources()) {
			aRA.add(new CmmsApiResourceAllocation(ra.getResourceType(), ra
					.getIp(), ra.getPort(), ra.getAllocationExpiration(), ra
					.getProtocol(), ra.getAttributes()));
		}

		List<ServiceDefinition> sD = lr.getServices();
		List<CmmsApiServiceDefinition> aSD = new ArrayList<CmmsApiServiceDefinition>();
		for (ServiceDefinition sd : sD) {
			aSD.add(new CmmsApiServiceDefinition(sd.getServiceType(), sd
					.getAttributes()));
		}

		// The balance inside the embedded login response is a default-constructed object, not data
		// from the server; getBalance fetches real balance figures.
		CmmsApiBalanceInformation aBI = new CmmsApiBalanceInformation();
		Map<String, String> atts = lr.getAttributes();

		CmmsApiLoginResponse ar = new CmmsApiLoginResponse(aRA, aSD,
				lr.getNmr(), aBI, atts, lr.getVoipPolicyRules(),
				lr.getOverrideVoipList(), lr.getOverrideMobileList(),
				lr.getOverrideSMSList(), lr.getPrioritizedCodecs(),
				lr.getAudioConfiguration());

		return new CmmsApiSignupResponse(
				response.getSignupLoginNotification(),
				response.getPhoneNumber(), response.getUsername(),
				response.getPassword(), aAAI, aSI, ar,
				response.getAttributes());
	}

	/**
	 * Recovers an existing account with a PIN. The returned user name, password and domain replace
	 * the session values in memory, in the manager and in prefs. The result is true when the
	 * server returned a non-null user name.
	 */
	public static boolean getUserCredentials(String pinCode)
			throws JsonManagerException, JSONException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		UserCredentialsResponse userCred = cmmsManager
				.getUserCredentials(pinCode);

		userName = userCred.getUsername();
		password = userCred.getPassword();
		domain = userCred.getDomain();

		// The domain is applied to the manager as returned, including when it is null.
		setDomainName(domain);

		cmmsManager.setCradentials(userName, password);

		if (context != null) {
			prefs.putString("userName", userName);
			prefs.putString("password", password);
			prefs.putString("domain", domain);
		}

		Log.d(TAG, "Saved user name " + userName + " and password in the cache");

		return (userName != null);
	}

	/**
	 * Same flow as getUserCredentials, but the account is looked up by email and password.
	 */
	public static boolean getUserByLogin(String email, String emailPassword)
			throws JsonManagerException, JSONException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		UserCredentialsResponse userCred = cmmsManager.getUserByLogin(email,
				emailPassword);

		userName = userCred.getUsername();
		password = userCred.getPassword();
		domain = userCred.getDomain();

		setDomainName(domain);

		cmmsManager.setCradentials(userName, password);

		if (context != null) {
			prefs.putString("userName", userName);
			prefs.putString("password", password);
			prefs.putString("domain", domain);
		}

		Log.d(TAG, "Saved user name " + userName + " and password in the cache");

		return (userName != null);
	}

	/**
	 * Same flow again, with the account looked up by access token.
	 */
	public static boolean getUserByLogin(String accessToken)
			throws JsonManagerException, JSONException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		UserCredentialsResponse userCred = cmmsManager
				.getUserByLogin(accessToken);

		userName = userCred.getUsername();
		password = userCred.getPassword();
		domain = userCred.getDomain();

		setDomainName(domain);

		cmmsManager.setCradentials(userName, password);

		if (context != null) {
			prefs.putString("userName", userName);
			prefs.putString("password", password);
			prefs.putString("domain", domain);
		}

		Log.d(TAG, "Saved user name " + userName + " and password in the cache");

		return (userName != null);
	}

	/**
	 * Writes only to prefs; the in-memory userName keeps its old value until isInitialized reloads
	 * it. A null or empty name is ignored, and nothing is written before init.
	 */
	public static void updateUserName(String newUserName) {
		if (context == null) {
			Log.d(TAG, "updateUserName error - no context");
			return;
		}
		if (newUserName == null || newUserName.equals("")) {
			// do nothing
			return;
		}
		Log.d(TAG, "updateUserName: " + newUserName);
		prefs.putString("userName", newUserName);

	}

	/**
	 * The new password is saved and given to the manager before the request, so if the request
	 * throws, the new password stays stored. Returns true whenever no exception is thrown.
	 */
	public static Boolean reassignDevice(String password)
			throws JsonManagerException {

		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet");

		CmmsApi.password = password;
		prefs.putString("password", CmmsApi.password);
		cmmsManager.setCradentials(userName, CmmsApi.password);
		cmmsManager.reassignDevice(mdp, cmmsManager.getDeviceId());

		return true;
	}

	/**
	 * Requires a stored account and resets the manager's credentials to the session values before
	 * logging in. The configuration version from the reply is pushed to the manager and saved to
	 * prefs, so later keep-alives and the next init use it.
	 */
	public static CmmsApiLoginResponse login() throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet");

		cmmsManager.setCradentials(userName, password);

		LoginResponse lrNative = cmmsManager.login(mdp);

		Log.d(TAG, "Login successfuly");

		clientConfigurationVersion = lrNative.getClientConfigurationVersion();

		// Change prev version
		cmmsManager.setClientConfigurationVersion(clientConfigurationVersion);
		if (context != null) {
			prefs.putString("clientConfigurationVersion",
					clientConfigurationVersion);
		}

		List<ResourceAllocation> lRA = lrNative.getResources();
		List<CmmsApiResourceAllocation> aRA = new ArrayList<CmmsApiResourceAllocation>();
		for (ResourceAllocation ra : lRA) {
			aRA.add(new CmmsApiResourceAllocation(ra.getResourceType(), ra
					.getIp(), ra.getPort(), ra.getAllocationExpiration(), ra
					.getProtocol(), ra.getAttributes()));
		}

		List<ServiceDefinition> sD = lrNative.getServices();
		List<CmmsApiServiceDefinition> aSD = new ArrayList<CmmsApiServiceDefinition>();
		for (ServiceDefinition sd : sD) {
			aSD.add(new CmmsApiServiceDefinition(sd.getServiceType(), sd
					.getAttributes()));
		}

		CmmsApiBalanceInformation aBI = new CmmsApiBalanceInformation();
		Map<String, String> atts = lrNative.getAttributes();

		return new CmmsApiLoginResponse(aRA, aSD, lrNative.getNmr(), aBI, atts,
				lrNative.getVoipPolicyRules(), lrNative.getOverrideVoipList(),
				lrNative.getOverrideMobileList(),
				lrNative.getOverrideSMSList(),
				lrNative.getPrioritizedCodecs(), lrNative.getAudioConfiguration());
	}

	public static void updatePushToken(String pushToken)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		cmmsManager.updatePushToken(pushToken);
	}

	/**
	 * Uses a null character filter, which the full overload replaces with the default.
	 */
	public static CmmsApiAddressBookSyncResponse checkAddressBookRecords(
			boolean synchAll, List<CmmsApiRawAddressBookEntry> devicePhones,
			List<CmmsApiRawAddressBookEntry> deviceEmails,
			List<CmmsApiRawAddressBookEntry> deviceNames)
			throws JsonManagerException {
		return checkAddressBookRecords(synchAll, devicePhones, deviceEmails,
				deviceNames, null);
	}

	public static CmmsApiAddressBookSyncResponse checkAddressBookRecords(
			boolean synchAll, List<CmmsApiRawAddressBookEntry> devicePhones,
			List<CmmsApiRawAddressBookEntry> deviceEmails,
			List<CmmsApiRawAddressBookEntry> deviceNames, String charsFilter)
			throws JsonManagerException {

		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		// The default filter is the three characters apostrophe, double quote and slash.
		if (charsFilter == null) { // use default settings
			charsFilter = "'\"/";
		}
		// The filter is saved before the request, so getCharacterFilter reports it even if the
		// sync then fails.
		prefs.setCharacterFilter(charsFilter);

		// transformation

		List<RawAddressBookEntry> jDevicePhones = new ArrayList<RawAddressBookEntry>();

		// A null list becomes an empty one, so the request always carries all three lists.
		if (devicePhones != null) {
			for (CmmsApiRawAddressBookEntry abe : devicePhones) {
				jDevicePhones.add(new RawAddressBookEntry(abe
						.getNativeEntryId(), abe.getFirstName(), abe
						.getLastName(), abe.getMiddleName(), abe
						.getEmailAddresses(), abe.getPhoneNumbers()));
			}
		}

		List<RawAddressBookEntry> jDeviceEmails = new ArrayList<RawAddressBookEntry>();
		if (deviceEmails != null) {
			for (CmmsApiRawAddressBookEntry abe : deviceEmails) {
				jDeviceEmails.add(new RawAddressBookEntry(
						abe.getNativeEntryId(), abe.getFirstName(), abe
								.getLastName(), abe.getMiddleName(), abe
								.getEmailAddresses(), abe.getPhoneNumbers()));
			}
		}

		List<RawAddressBookEntry> jDeviceNames = new ArrayList<RawAddressBookEntry>();
		if (deviceNames != null) {
			for (CmmsApiRawAddressBookEntry abe : deviceNames) {
				jDeviceNames.add(new RawAddressBookEntry(abe
						.getNativeEntryId(), abe.getFirstName(), abe
						.getLastName(), abe.getMiddleName(), abe
						.getEmailAddresses(), abe.getPhoneNumbers()));
			}
		}

		AddressBookSyncRequest abs = new AddressBookSyncRequest(jDevicePhones,
				jDeviceEmails, jDeviceNames);

		// Only application-user entries are read from the reply; each one is copied field by field
		// into the public entry type.
		AddressBookSyncResponse r = cmmsManager.checkAddressBookRecords(
				synchAll, abs);

		// transformation

		List<CmmsApiApplicationUserAddressBookEntry> jABE = new ArrayList<CmmsApiApplicationUserAddressBookEntry>();
		for (ApplicationUserAddressBookEntry abe : r.getApplicationUserEntries()) {
			jABE.add(new CmmsApiApplicationUserAddressBookEntry(abe
					.getNativeEntryId(), abe.getNativePhoneNumber(), abe
					.getE164PhoneNumber(), abe.isPrimaryNumber(), abe
					.getPrimaryPhoneNumber(), abe.getUserId(), abe
					.isBlockCall(), abe.isBlockChat()));
		}

		return new CmmsApiAddressBookSyncResponse(jABE);
	}

	/**
	 * jSD must not be null: the loop dereferences it after the guards pass.
	 */
	public static void savePreferences(List<CmmsApiServiceDefinition> jSD)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		List<ServiceDefinition> sD = new ArrayList<ServiceDefinition>();
		for (CmmsApiServiceDefinition sd : jSD) {
			sD.add(new ServiceDefinition(sd.getServiceType(), sd
					.getAttributes()));
		}

		SavePreferencesRequest spr = new SavePreferencesRequest(sD);

		cmmsManager.savePreferences(spr);
	}

	/**
	 * Unlike the placeholder inside the login response, this fills every balance field from the
	 * server reply.
	 */
	public static CmmsApiBalanceInformation getBalance()
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		BalanceInformation r = cmmsManager.getBalance();
		Log.d(TAG, r.toString());

		return new CmmsApiBalanceInformation(r.getId(), r.getBillingModel(),
				r.getBalance(), r.getExpiration(), r.getDisplayName(),
				r.getCode(), r.getRechargeValue(), r.getCurrency());
	}

	public static CmmsApiBalanceInformation redeem(String accessToken,
			String transactionID) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		BalanceInformation r = cmmsManager.redeem(accessToken, transactionID);
		Log.d(TAG, r.toString());

		return new CmmsApiBalanceInformation(r.getId(), r.getBillingModel(),
				r.getBalance(), r.getExpiration(), r.getDisplayName(),
				r.getCode(), r.getRechargeValue(), r.getCurrency());
	}

	/**
	 * The JSON string is forwarded unchanged; this method does not parse it.
	 */
	public static void connectSocialNetwork(String type, String json)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		cmmsManager.connectSocialNetwork(type, json);

	}

	public static void disconnectSocialNetwork(String type)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		cmmsManager.disconnectSocialNetwork(type);
	}

	/**
	 * Has no signed-up check, unlike connectSocialNetwork and disconnectSocialNetwork.
	 */
	public static CmmsApiSocialIdentity socialNetworkConnectionCompleted(
			String type) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		SocialIdentity si = cmmsManager.getSocialIdentity(type);
		Log.d(TAG, si.toString());

		return new CmmsApiSocialIdentity(si.getId(), si.getType(),
				si.getSocialId(), si.getName(), si.getEmail(), si.getImageUrl());

	}

	public static SocialContactsResponse getSocialContacts(String accessToken,
			String type) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		SocialContactsResponse scr = cmmsManager.getSocialContacts(accessToken,
				type);
		Log.d(TAG, scr.toString());

		return scr;
	}

	/**
	 * Same as getSocialContacts, with s and c passed unchanged to the manager.
	 */
	public static SocialContactsResponse getSocialContactsPaging(
			String accessToken, String type, int s, int c)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		SocialContactsResponse scr = cmmsManager.getSocialContactsPaging(
				accessToken, type, s, c);
		Log.d(TAG, scr.toString());

		return scr;
	}

	public static void saveSocialPrivacySettings(String type,
			CmmsApiSocialPrivacySettings settings) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		// Only the visibility and permission-requirement values are carried over.
		SocialPrivacySettings sps = new SocialPrivacySettings(
				settings.getVisibility(), settings.getPermissionRequirement());

		cmmsManager.saveSocialPrivacySettings(type, sps);
	}

	public static void requestPrivacyApproval(String type, String toMDN)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		cmmsManager.requestPrivacyApproval(type, toMDN);
	}

	public static void respondPrivacyRequest(String type, String fromMDN,
			String status) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		cmmsManager.respondPrivacyRequest(type, fromMDN, status);

	}

	public static CmmsApiAdditionalIdentity assignAdditionalIdentity(
			String pinCode) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);
		// Needs a request id from a validation earlier in this process; unlike signup, it does not
		// fall back to the id saved in prefs.
		if (requestId == null || pinCode == null)
			throw new JsonManagerException(
					"Validation is required before assigning an additional identity",
					SpecialType.AUTHENTICATE_ERROR);

		AdditionalIdentity ai = cmmsManager.assignAdditionalIdentity(requestId,
				pinCode);
		Log.d(TAG, ai.toString());

		return new CmmsApiAdditionalIdentity(ai.getId(), ai.getPhoneNumber());
	}

	public static void unassignAdditionalIdentity(
			CmmsApiAdditionalIdentity additionalIdentityID)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		// Only the id of the given identity is sent, so a null identity throws before any request
		// is made.
		cmmsManager.unassignAdditionalIdentity(additionalIdentityID.getId());

	}

	public static void unassignDevice() throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		// clear runs only after the manager call returns normally; if the call throws, the stored
		// account is kept.
		cmmsManager.unassignDevice();
		clear();

	}

	public static void deactivateService() throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		cmmsManager.deactivateService();
		clear();
	}

	/**
	 * Resets the session to the "-" sentinel so that the signed-up guards reject further calls and
	 * isInitialized returns false; domain and requestId are left as they are.
	 */
	private static void clear() {
		// Remove password and user name - they are no longer valid
		userName = "-";
		password = "-";

		if (context != null) {
			prefs.putString("userName", "-");
			prefs.putString("password", "-");
		}
		Log.d(TAG, "Saved user name " + userName + " and password "
				+ password + " in the cache");
	}

	public static CmmsApiContactsRanking updateRanking(int maxRank)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);
		if (userName == null || userName.equals("-"))
			throw new JsonManagerException("Not signed up yet",
					SpecialType.AUTHENTICATE_ERROR);

		// maxRank is passed through; only the user id, primary number and current ranking are
		// copied from each ranking.
		List<SingleUserRanking> aUR = cmmsManager.updateRanking(maxRank)
				.getApplicationUserRankings();
		List<CmmsApiSingleUserRanking> jaUR = new ArrayList<CmmsApiSingleUserRanking>();

		for (SingleUserRanking ur : aUR) {
			jaUR.add(new CmmsApiSingleUserRanking(ur.getUserId(), ur
					.getPrimaryPhoneNumber(), ur.getCurrentRanking()));
		}

		return new CmmsApiContactsRanking(jaUR);
	}

	/**
	 * Needs only init, with no signed-up check; each instruction is copied field by field into the
	 * internal type, and a null list throws in the loop.
	 */
	public static void performBlackListManipulation(
			List<CmmsApiBlackListManipulationInstruction> jActions)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		List<BlackListManipulationInstruction> instructions = new ArrayList<BlackListManipulationInstruction>();
		for (CmmsApiBlackListManipulationInstruction i : jActions) {
			instructions
					.add(new BlackListManipulationInstruction(i.getUserId(), i
							.getPrimaryPhoneNumber(), i.isBlockCall(), i
							.isBlockChat(), i.getContactType(),
							i.getAlternativeIdentityPhoneNumber(), i
									.getSocialId(), i.getSocialType()));
		}

		BlackListManipulationList manipulationList = new BlackListManipulationList(
				instructions);
		cmmsManager.performBlackListManipulation(manipulationList);

	}

	/**
	 * The reverse conversion of performBlackListManipulation, using the same eight fields in the
	 * same order.
	 */
	public static List<CmmsApiBlackListManipulationInstruction> getBlackListStatus()
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		BlackListManipulationList m = cmmsManager.getBlackListStatus();

		List<CmmsApiBlackListManipulationInstruction> instructions = new ArrayList<CmmsApiBlackListManipulationInstruction>();
		for (BlackListManipulationInstruction i : m.getInstructions()) {
			instructions
					.add(new CmmsApiBlackListManipulationInstruction(i
							.getUserId(), i.getPrimaryPhoneNumber(), i
							.isBlockCall(), i.isBlockChat(), i
							.getContactType(), i
							.getAlternativeIdentityPhoneNumber(), i
							.getSocialId(), i.getSocialType()));
		}

		return instructions;
	}

	public static void socialStatusUpdate(String status, String longitude,
			String latitude, String locationTime) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		cmmsManager.socialStatusUpdate(status, longitude, latitude,
				locationTime);
	}

	/**
	 * Returns the manager's string result unchanged.
	 */
	public static String sendLocation(double latitude, double longitude,
			long dateMillis) throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		return cmmsManager.sendLocation(latitude, longitude, dateMillis);

	}

	public static void sendAttribute(CmmsAttributes cmmsAttributes)
			throws JsonManagerException {
		if (!checkForConnection())
			throw new JsonManagerException("No connection",
					SpecialType.NOT_CONNECTED);

		cmmsManager.sendAttribute(cmmsAttributes);
	}

	/**
	 * The timeout accessors delegate to the manager, so they need init to have run.
	 */
	public static void setShortTimeout(int timeout) {
		cmmsManager.setShortTimeout(timeout);
	}

	public static int getShortTimeout() {
		return cmmsManager.getShortTimeout();
	}

	public static void setLongTimeout(int timeout) {
		cmmsManager.setLongTimeout(timeout);
	}

	public static int getLongTimeout() {
		return cmmsManager.getLongTimeout();
	}

	/**
	 * Forwards the request directly, with no connection or signed-up check, and returns the
	 * wrapper as received, including null.
	 */
	public static ClientLanguageResourceResultWrapper getClientLanguageResource(
			String key, String clientId, String entityName, String sectionName,
			String languageCode, boolean toCache) {
		// fixme: Results from this function are currently not cached.

		ClientLanguageResourceResultWrapper cr = cmmsManager
				.getClientLanguageResource(key, clientId, entityName,
						sectionName, languageCode);
		if (cr != null && toCache && cr.isOperationResult()) {
			// ... TO DO - PUT TO CACHE
		}
		return cr;
	}

	public static CallInfoResultWrapper getCallInfo(String callId,
			String calledId) throws JsonManagerException {
		// The manager takes the called id before the call id, the reverse of this method's
		// parameter order.
		return cmmsManager.getCallInfo(mdp, calledId, callId);
	}

	/**
	 * This method and the popup and client-status methods below are plain forwards to the manager,
	 * with no guards.
	 */
	public static boolean sendSms(String from, String to, String body)
			throws JsonManagerException {

		return cmmsManager.sendSms(from, to, body);
	}

	public static CmmsApiGetPopupResponse getPopup(String clientId)
			throws JsonManagerException {
		return cmmsManager.getPopup(clientId);
	}

	public static boolean signPopup(String popupId) throws JsonManagerException {
		return cmmsManager.signPopup(popupId);
	}

	public static boolean updateClientStatus(String clientId, int status)
			throws JsonManagerException {
		return cmmsManager.updateClientStatus(clientId, status);
	}

	public static int getClientStatus(String userId)
			throws JsonManagerException {
		return cmmsManager.getClientStatus(userId);
	}
	
	/**
	 * Returns whatever the manager recorded as its last response text, or null before init.
	 */
	public static String getLoginJsonObject() {
		return cmmsManager == null ? null : cmmsManager.getLastResponse();
	}
	
	/**
	 * Rebuilds a login response from stored JSON without any network call, and returns null when
	 * the text is not a valid JSON object. Unlike login, it does not update the configuration
	 * version or the credentials.
	 */
	public static CmmsApiLoginResponse getLoginResponseByJson(String jsonObject) {
		try {
			final LoginResponse lrNative;
			lrNative = new LoginResponse(new JSONObject(jsonObject));
			List<ResourceAllocation> lRA = lrNative.getResources();

			List<CmmsApiResourceAllocation> aRA = new ArrayList<CmmsApiResourceAllocation>();
			for (ResourceAllocation ra : lRA) {
				aRA.add(new CmmsApiResourceAllocation(ra.getResourceType(), ra.getIp(), ra.getPort(), ra.getAllocationExpiration(), ra.getProtocol(), ra.getAttributes()));
			}

			List<ServiceDefinition> sD = lrNative.getServices();
			List<CmmsApiServiceDefinition> aSD = new ArrayList<CmmsApiServiceDefinition>();
			for (ServiceDefinition sd : sD) {
				aSD.add(new CmmsApiServiceDefinition(sd.getServiceType(), sd.getAttributes()));
			}

			CmmsApiBalanceInformation aBI = new CmmsApiBalanceInformation();
			Map<String, String> atts = lrNative.getAttributes();

			return new CmmsApiLoginResponse(aRA, aSD, lrNative.getNmr(), aBI, atts, lrNative.getVoipPolicyRules(), lrNative.getOverrideVoipList(), lrNative.getOverrideMobileList(), lrNative.getOverrideSMSList(), lrNative.getPrioritizedCodecs(), lrNative.getAudioConfiguration());
		} catch (JSONException ex) {
			return null;
		}
	}

	/**
	 * Returns the filter saved by the last checkAddressBookRecords call, or whatever CmmsPrefs
	 * provides if none has been saved.
	 */
	public static String getCharacterFilter() {
		return prefs.getCharacterFilter();
	}

	private static boolean checkForConnection() {
		// TO DO

		return true;
	}
}
