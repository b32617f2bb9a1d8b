/*
 * Builds and keeps up to date the device request parameters that a REST client sends to a content
 * server, and derives the client token that authenticates them. initParams needs setContext to
 * have run first. It fills one MobileDeviceRequestParams from the app version, telephony
 * identifiers, build info and network operator, then persists it with the user name through
 * syncCallInfoRequestParams. The token methods read the authorization token held in params and
 * write a client token back into it. handleParams chains these steps: it sets the token, computes
 * the client token with getAuthValue and passes params to setBody. A hashed credential and other
 * values are kept in one private shared-preferences file.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.Random;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.CallInfoRequestParams;
import com.oblezo.ws.manager.DeviceIdGenerator;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.WsException;
import android.util.Base64;
import com.rest.android.cmsclient.data.HttpManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class V7Base extends HttpManager implements CmsRestIntegrationInterfaceV7 {

	/**
	 * Values for af and loginMethod; the token methods switch on them to choose which identity
	 * value feeds the client token.
	 */
	public static final int UUID = 0;
	public static final int IMSI = 1;
	public static final int IMEI = 2;
	public static final int OS_IDENTIFIER = 3;

	private static final String TAG = "V7Base";
	private static final String MOBILE_DEVICE_REQUEST_PARAMS_OBJECT = "mdrpo";
	private static final String HASH_ALGORITHM = "HmacSHA256";

	private static final String PREF_CMSCLIENT = "CmsClient";
	private static final String PREF_KEY = "CmsClientKey";
	private static final String PREF_UUID = "CmsClientUuid";
	private static final String PREF_FA = "CmsClientFa";

	private static final String SHARED_SECRET = "YOUR_SHARED_SECRET";

	/**
	 * Selects the identity source for the token calculations; any value outside 0 to 3 falls back
	 * to the unique user identifier.
	 */
	protected int af = UUID;
	protected boolean useBase64Headers = false;
    
	protected String uniqueUserIdentifier = "unknown";
	protected int loginMethod = UUID;
	/**
	 * Holds -1 until initParams cannot read the IMEI or hits a telephony exception, and then holds
	 * UUID.
	 */
	protected int overrideLoginType = -1;
	/**
	 * Shared by every method below; stays null until initParams runs or syncCallInfoRequestParams
	 * restores it from storage.
	 */
	private MobileDeviceRequestParams params;
	private Context context;

	/**
	 * Logs the object's text, splitting it into two debug lines when it exceeds 4000 characters;
	 * the second line carries everything after character 4000, however long.
	 */
	protected void printObject(Object ob) {
		if (ob == null)
			return;

		String s = ob.toString();
		if (s != null && s.length() > 4000) {
			Log.d(TAG, "Object part 1: " + s.substring(0, 4000));
			Log.d(TAG, "Object part 2: " + s.substring(4000, s.length()));
		} else
			Log.d(TAG, ob.toString());
	}

	/*
	 * / Sets the manager to use base64 header encoding. But original charset must be set in order to encode them correctly /
	 */
	@Override
	public void setUseBase64Headers(boolean b) {
		useBase64Headers = b;
	}

	/**
	 * Needs a context set through setContext, because both the telephony lookup and the version
	 * getters read it.
	 */
	public void initParams(String originalCharset) {
		MobileDeviceInfo mobileDeviceInfo = new MobileDeviceInfo();
		mobileDeviceInfo.setVmj(getVersionMajor());
		mobileDeviceInfo.setVmn(getVersionMinor());
		mobileDeviceInfo.setVpt(getVersionPatch());

		mobileDeviceInfo.setVbr(originalCharset);
		mobileDeviceInfo.setPi("Android");

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			// IMSI
			String clientIMSIValue = telephonyManager.getSubscriberId();
			if (clientIMSIValue == null)
				mobileDeviceInfo.setImsi("");
			else
				mobileDeviceInfo.setImsi(clientIMSIValue);

			Log.d(TAG, "Current IMSI " + clientIMSIValue);

			// IMEI
			String IMEIValue = telephonyManager.getDeviceId();
			// With no IMEI, a generated device ID stands in, and login is forced to UUID; the same
			// value also becomes the device's UUID below.
			if (IMEIValue == null) {
				Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
				overrideLoginType = UUID;
				String uid = DeviceIdGenerator.generateDeviceID(context);
				IMEIValue = uid != null ? uid : "";
			}
			mobileDeviceInfo.setImei(IMEIValue);
			mobileDeviceInfo.setUuid(IMEIValue);

			Log.d(TAG, "Current IMEI " + IMEIValue);

			// MSISDN phone number
			String msisdnValue = telephonyManager.getLine1Number();
			if (msisdnValue == null)
				mobileDeviceInfo.setMsisdn("");
			else
				mobileDeviceInfo.setMsisdn(msisdnValue);

			Log.d(TAG, "Current MSISDN " + msisdnValue);
		} catch (Exception e) {
			Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
			overrideLoginType = UUID;
			mobileDeviceInfo.setImsi("");
			mobileDeviceInfo.setImei("");
		}
		mobileDeviceInfo.setDi(Build.BRAND + " " + Build.MODEL);
		mobileDeviceInfo.setOi(Build.VERSION.SDK);

		// Uses whatever uniqueUserIdentifier holds now; later changes reach params through
		// setUniqueUserIdentifier.
		params = new MobileDeviceRequestParams(uniqueUserIdentifier);

		String networkOperator = telephonyManager.getNetworkOperator();
		if (networkOperator != null) {
			try {
				// The operator string is split after its third character, so "21407" gives MCC
				// "214" and MNC "07"; a shorter string throws and both become "0".
				params.setMcc(networkOperator.substring(0, 3)); // MCC
				params.setMnc(networkOperator.substring(3)); // MNC
			} catch (Exception e) {
				Log.e(TAG, "Error getting network operator: " + networkOperator);
				params.setMcc("0");
				params.setMnc("0");
			}
		} else {
			params.setMcc("0");
			params.setMnc("0");
		}

		params.setGpsn(0.0f);
		params.setGpst(0.0f);
		params.setMdi(mobileDeviceInfo);

		Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());

		// No user name known yet: restore it from the persisted call info params
		if (getUsername() == null)
			syncCallInfoRequestParams();
	}

	public void setParamsBody() {
		setBody(params);
	}

	public void setAuthorizationToken(String t) {
		params.setAt(t);
	}

	protected void printMobileDeviceRequestParams() {
		if (params == null)
			return;

		Log.d(TAG, params.toString());
	}

	/**
	 * When params or the user name is missing, loads the stored CallInfoRequestParams (or a new
	 * one) and fills each gap from the other side: in-memory values overwrite stored ones, and
	 * stored ones fill empty fields. Otherwise it saves a fresh object built from the current
	 * values. Either way, the result is written back under the same key.
	 */
	public void syncCallInfoRequestParams() {
		if (params == null || getUsername() == null) {
			CallInfoRequestParams cirp = null;
			try {
				cirp = (CallInfoRequestParams) GeneralUtils.readSerializableObject(context, MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (cirp == null)
				cirp = new CallInfoRequestParams();

			if (params != null)
				cirp.setMobileDeviceRequestParams(params);
			else
				params = cirp.getMobileDeviceRequestParams();

			if (getUsername() != null)
				cirp.setUserName(getUsername());
			else
				setUsername(cirp.getUserName());

			GeneralUtils.saveSerializableObject(context, cirp, MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
		} else {
			CallInfoRequestParams cirp = new CallInfoRequestParams(params, getUsername());
			GeneralUtils.saveSerializableObject(context, cirp, MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
		}
	}

	/**
	 * Picks an identity value by af, records it in loginMethod, and stores the combined auth value
	 * of at and that identity as the client token.
	 */
	protected void calculateClientTokenOld(String at) throws WsException {
		params.setAt(at);

		String valueToUseAsClientToken;
		switch (af) {
		case UUID:
			valueToUseAsClientToken = params.getUid();
			loginMethod = UUID;
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + valueToUseAsClientToken + "\"");
			break;
		case IMSI:
			valueToUseAsClientToken = params.getMdi().getImsi();

			if (valueToUseAsClientToken != null) {
				Log.d(TAG, "Client token calculated using IMSI \"" + valueToUseAsClientToken + "\"");
			} else {
				valueToUseAsClientToken = params.getUid();
				Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + valueToUseAsClientToken + "\"");
			}

			loginMethod = IMSI;
			break;
		case IMEI:
			valueToUseAsClientToken = params.getMdi().getImei();
			loginMethod = IMEI;
			Log.d(TAG, "Client token calculated using IMEI \"" + valueToUseAsClientToken + "\"");
			break;
		case OS_IDENTIFIER:
			valueToUseAsClientToken = params.getMdi().getOi();
			loginMethod = OS_IDENTIFIER;
			Log.d(TAG, "Client token calculated using OS Identifier \"" + valueToUseAsClientToken + "\"");
			break;
		default:
			Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
			valueToUseAsClientToken = params.getUid();
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + valueToUseAsClientToken + "\"");
			loginMethod = UUID;
			break;
		}

		// A null identity is only an error for non-UUID sources; with UUID and a null uid no token
		// is set and no exception is thrown.
		if (valueToUseAsClientToken == null && af != UUID)
			throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);

		if (at != null && valueToUseAsClientToken != null) {
			String aux = DistributionServerUtils.getAuthValue(at, valueToUseAsClientToken);
			params.setCt(aux);
		}
	}

	protected int getVersionMajor() {
		return DeviceUtils.getVersion(context, 0 /* major version */);
	}

	protected int getVersionMinor() {
		return DeviceUtils.getVersion(context, 1 /* minor version */);
	}

	protected int getVersionPatch() {
		return DeviceUtils.getVersion(context, 2 /* patch version */);
	}

	/**
	 * Follows the same af selection and null rule as calculateClientTokenOld, and also writes the
	 * client token into params.
	 */
	protected void calculateClientTokenV3(String at) throws WsException {
		Log.d(TAG, "calculateClientToken CmsManagerBase");
		String valueToUseAsClientToken;

		params.setAt(at);
		switch (af) {
		case UUID:
			valueToUseAsClientToken = params.getUid();
			loginMethod = UUID;
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + valueToUseAsClientToken + "\"");
			break;
		case IMSI:
			valueToUseAsClientToken = params.getMdi().getImsi();

			if (valueToUseAsClientToken != null) {
				Log.d(TAG, "Client token calculated using IMSI \"" + valueToUseAsClientToken + "\"");
			} else {
				valueToUseAsClientToken = params.getUid();
				Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + valueToUseAsClientToken + "\"");
			}

			loginMethod = IMSI;
			break;
		case IMEI:
			valueToUseAsClientToken = params.getMdi().getImei();
			loginMethod = IMEI;
			Log.d(TAG, "Client token calculated using IMEI \"" + valueToUseAsClientToken + "\"");
			break;
		case OS_IDENTIFIER:
			valueToUseAsClientToken = params.getMdi().getOi();
			loginMethod = OS_IDENTIFIER;
			Log.d(TAG, "Client token calculated using OS Identifier \"" + valueToUseAsClientToken + "\"");
			break;
		default:
			Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
			valueToUseAsClientToken = params.getUid();
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + valueToUseAsClientToken + "\"");
			loginMethod = UUID;
			break;
		}
		if (valueToUseAsClientToken == null && af != UUID)
			throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);

		if (at != null && valueToUseAsClientToken != null) {
			String aux = DistributionServerUtils.getAuthValue(at, valueToUseAsClientToken);
			params.setCt(aux);
		}
	}
	
	/*
	 * Get Key from preferences
	 */
	protected String getKeyFromPreferences() {
		// All preference helpers use the same private "CmsClient" file; each getter returns null
		// when its key was never stored.
		SharedPreferences cmsClientSettings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return cmsClientSettings.getString(PREF_KEY, null);
	}

	/*
	 * Set Key to preferences
	 */
	protected void setKeyToPreferences(String key) {
		SharedPreferences cmsClientSettings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cmsClientSettings.edit();
		editor.putString(PREF_KEY, key);
		// commit writes synchronously, so a getter called right after sees the new value.
		editor.commit();
	}
	/*
	 * Get UUID from preferences
	 */
	protected String getUUIDFromPreferences() {
		SharedPreferences cmsClientSettings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return cmsClientSettings.getString(PREF_UUID, null);
	}

	/*
	 * Set UUID to preferences
	 */
	protected void setUUIDToPreferences(String uuid) {
		SharedPreferences cmsClientSettings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cmsClientSettings.edit();
		editor.putString(PREF_UUID, uuid);
		editor.commit();
	}
	/*
	 * Get FA from preferences
	 */
	protected String getFaFromPreferences() {
		SharedPreferences cmsClientSettings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return cmsClientSettings.getString(PREF_FA, null);
	}

	/*
	 * Set FA to preferences
	 */
	protected void setFaToPreferences(String fa) {
		SharedPreferences cmsClientSettings = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cmsClientSettings.edit();
		editor.putString(PREF_FA, fa);
		editor.commit();
	}
	
	/**
	 * Leaves ct untouched when params or its authorization token is null.
	 */
	protected void calculateClientTokenV2() throws WsException {
		Log.d(TAG, "CalculateClientToken CmsRestAPIV7");
		
		if (params != null && params.getAt() != null) {
			String aux = getAuthValue(params.getAt());
				params.setCt(aux);
		}
	}

	/**
	 * Computes an HMAC-SHA256 keyed by key over the text key followed by data, Base64-encodes it
	 * and strips CR and LF. Any exception, including one from a null key, is logged and returns
	 * null.
	 */
	public static String calculateHMACToken(String key, String data) {
		try {
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
			Mac mac = Mac.getInstance(HASH_ALGORITHM);
			mac.init(signingKey);
			byte[] thedigest = mac.doFinal((key+data).getBytes());
			byte[] encoded = Base64.encode(thedigest,0);
			return new String(encoded).replaceAll("[\\n]", "").replaceAll("[\\r]", "");
		} catch (Exception e) {
			Log.d("BBB", "An error has occured", e);
			return null;
		}
	}

	/**
	 * Returns the Base64 SHA-256 digest of s1 followed by s2, without line breaks, or null if
	 * SHA-256 is unavailable.
	 */
	protected static String encryptTwoStrings(String s1, String s2) {

		  // Java string concatenation turns a null argument into the text "null", so the result is
		  // never null.
		  String textToEncrypt = s1+s2;
		  try {
	            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
				if(textToEncrypt==null){
					messageDigest.update("".getBytes());
				}else{
					messageDigest.update(textToEncrypt.getBytes());
				}
	            byte encoded[] = Base64.encode(messageDigest.digest(),0);
	            String clientToken = new String(encoded).replaceAll("[\\n]", "");
	            clientToken = clientToken.replaceAll("[\\r]", "");
	            return clientToken;
	        } catch (NoSuchAlgorithmException nsaex) {
				Log.d("BBB", "An error has occured", nsaex);
	            return null;
	        }
	  
	}
	/**
	 * Null, NONE and PASSWORD_CHANGED_NEED_ACTIVATE count as success; any other reason is thrown
	 * as a WsException carrying its message.
	 */
	protected void checkFailureReason(OperationFailureReasons reasons) throws WsException {
		if (reasons == null || reasons == OperationFailureReasons.NONE || reasons == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE)
			return;

		String s = reasons.getMessage();

		throw new WsException(s);
	}


	/**
	 * When a non-empty password is known, the user name and password hash becomes the HMAC key and
	 * is saved; otherwise the saved key is reused, so a later call without a password still
	 * produces the same token. The HMAC data is the hash of AT followed by the user name.
	 */
	public String getAuthValue(String AT )
	{
		String FA = null;

		if(getPassword()!=null && !getPassword().equals("")){
			FA = encryptTwoStrings(getUsername(), getPassword());
			setFaToPreferences(FA);
		}
		else{
			FA  = getFaFromPreferences();
		}
		return calculateHMACToken(FA, encryptTwoStrings(AT, getUsername()));

	}
	
	/**
	 * Uses the authorization token already in params as the key, so setAuthorizationToken must run
	 * first.
	 */
	protected void calculateClientToken() throws WsException {
		String key = params.getAt();
		calculateClientToken(key);
	}
	
	/**
	 * Selects a table entry from the key's character sum and hashes it with the key to produce ct.
	 */
	protected void calculateClientToken(String key) throws WsException {
		int index = calculateTokenIndex(key);
		String aux = getKeyFromIndex(index);
		String clientToken = calculateToken(aux, key);
		params.setCt(clientToken);
	}

	/**
	 * Returns the Base64 MD5 digest over s1, then SHARED_SECRET, then s2, with LF removed; it
	 * returns null only when MD5 is unavailable. A null s2 is handled by the branch below rather
	 * than throwing.
	 */
	protected static String calculateToken(String s1, String s2) {
        try {
            MessageDigest algorithm;
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(s1.getBytes());
            algorithm.update(SHARED_SECRET.getBytes());
            if(s2==null){
            	algorithm.update("".getBytes());
            }else {
            	algorithm.update(s2.getBytes());
            }

            byte digest[] = algorithm.digest();
            String clientToken = Base64.encodeToString(digest,0);

            clientToken = clientToken.replaceAll("[\\n]", "");

            return clientToken;
        } catch (NoSuchAlgorithmException nsaex) {
            Log.e(TAG, nsaex.toString());
        }

        return null;
	}
	
	/**
	 * Sums the key's char codes, multiplies by 11, divides by 7 (integer division) and takes the
	 * result mod 50. For example, "AB" gives 65+66=131, then 1441, then 205, then index 5.
	 */
	public int calculateTokenIndex(String key) {
		char[] array = key.toCharArray();
		int sum = 0;
		for (char value : array) {
			sum += value;
		}
		return (sum * 11 / 7) % 50;
	}

	/**
	 * Expects an index produced by calculateTokenIndex.
	 */
	private String getKeyFromIndex(int index) {
		return Random.KEY_LIST[index];
	}

	
	/*
	 * / Sets the Unique User Identifier. It can be an email, username, or any other unique value at your convenience. It basically serves as a basic identification of the users for the server to be able to
	 * register the devices per user. It is also used as the authorization value when the authorization field is set to use the Unique User Identifier.
	 */
	@Override
	public void setUniqueUserIdentifier(String uid) {
		// Stores the identifier even before initParams, and updates params only once it exists.
		uniqueUserIdentifier = uid;
		if (params != null)
			params.setUid(uniqueUserIdentifier);
	}
	
	/**
	 * Marks the charset header as "utf8" and sends the user name and password as Base64 of their
	 * UTF-8 bytes.
	 */
	protected void encodeHeaders(String username, String password) {

		addHeader("base64OriginalCharset", "utf8");

		Log.d("BBB", "userName before encoding = " +username);
		String encodedUserName = encodeHeader(username);
		Log.d("BBB", "userName encoded = " + encodedUserName);

		String encodedPassword = encodeHeader(password);

		addHeader("userName", encodedUserName);
		addHeader("password", encodedPassword);
	}
	/**
	 * Same as encodeHeaders, but sends only the user name header.
	 */
	protected void encodeUsername(String username) {

		addHeader("base64OriginalCharset", "utf8");

		Log.d("BBB", "userName before encoding = " +username);
		String encodedUserName = encodeHeader(username);
		Log.d("BBB", "userName encoded = " + encodedUserName);


		addHeader("userName", encodedUserName);

	}
	/**
	 * Strips the line breaks that Android Base64 default flags insert; if UTF-8 is unsupported,
	 * the input is returned unencoded.
	 */
	private String encodeHeader(String s) {
		try {
			byte encoded[] = Base64.encode(s.getBytes("utf-8"),0);
			s = new String(encoded);
			s = s.replaceAll("[\\n]", "");
			s = s.replaceAll("[\\r]", "");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "oops: " + e.getMessage());
		}
		return s;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Order matters: the new authorization token must be in params before calculateClientTokenV2
	 * reads it, and setBody runs last with ct filled in.
	 */
	public void handleParams(String at) throws WsException{
		setAuthorizationToken(at);
		calculateClientTokenV2();
		setParamsBody();
	}

	public MobileDeviceRequestParams getParams() {
		return params;

	}
}
