/*
 * Wraps the remote distribution and token services that an Android client uses to sign up, log in
 * and keep its session alive. init builds the two Hessian proxies and one shared
 * MobileDeviceRequestParams that describes the device: version parts, IMSI, IMEI, MSISDN, MCC and
 * MNC. getToken fetches the auth token and the authorization field af. calculateClientToken then
 * uses af to choose an identifier and stores the resulting client token ct on params. The six
 * calls signup, combinedLogin, keepAlive, sendSms, triggerCallback and queryApplicationUsers all
 * send params and retry once on AUTHORIZATION_REQUIRED after recomputing ct. They turn the
 * server's failure reason into a WsException, return null on any failure and record the cause in
 * lastErrorFromCMS.
 */
package com.oblezo.ws.manager;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService;
import com.oblezo.ws.manager.v5.SRW;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public abstract class CmsManagerBase extends BaseHessianManager implements ManagerInterface{

	//
	//  CONSTANTS.
	//
	private static final String TAG = "CmsManagerBase";

	//
	//  MEMBERS.
	//

	protected static DistributionHessianClientService distributionService;
	/**
	 * Both proxies are static, so every instance shares them and each init call replaces them for
	 * all instances.
	 */
	protected static DistributionHessianClientTokenService tokenService;
	
	/**
	 * Created only by init; until then it is null, and most calls below read it without checking.
	 */
	protected MobileDeviceRequestParams params;
	
	/**
	 * Starts as a placeholder error with no failure reason, so getLastErrorFromCMS reports an
	 * error before any call succeeds; each successful call sets it to null.
	 */
	protected BCmsError lastErrorFromCMS = new BCmsError("?", null);


	//
	//  METHODS.
	//

	protected void printMobileDeviceRequestParams()
	{
		// Lets the method be called before init has created params.
		if(params==null) return;
		Log.d(TAG, params.toString());
	}

	/**
	 * The init overloads chain down to the seven-argument form, filling in no issuer filter,
	 * forceHttps false and a readTimeout of -1.
	 */
	@Override
	public void init(String serverURL, String serverURLForToken, Context context, String versionBuild) 
	{ 
		init(serverURL, serverURLForToken, context, versionBuild, null);
	}

	@Override
	public void init(String serverURL, String serverURLForToken, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList) 
	{ 
		init(serverURL, serverURLForToken, context, versionBuild, sslCertificateIssuersFilterList, false);
	}

	@Override
	public void init(String serverURL, String serverURLForToken, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList, boolean forceHttps) 
	{ 
		init(serverURL, serverURLForToken, context, versionBuild, sslCertificateIssuersFilterList, forceHttps, -1);
	}

	@Override
	public void init(String serverURL, String serverURLForToken, Context context, String versionBuild, List<String> sslCertificateIssuersFilterList, boolean forceHttps, int readTimeout) 
	{
		// The whole setup runs in this order: service proxies first, then device information, then
		// params, which depends on uniqueUserIdentifier.
		checkDate();

		this.context = context;

		// The factory gets the issuer filter and HTTPS setting before any proxy is created, so
		// both proxies use that configuration.
		proxyFactory = new TlsHessianProxyFactory();
		proxyFactory.setSSLCertificateIssuerFilter(sslCertificateIssuersFilterList);
		proxyFactory.init(forceHttps);
		proxyFactory.setDebug(true);

		try
		{
			// The service path is appended to the given base, so a serverURL of "X" gives
			// "X/DistributionHessianClientServiceV5"; the token proxy is built the same way from
			// serverURLForToken.
			final String DISTRIBUTION_SERVICE_URL = serverURL + "/DistributionHessianClientServiceV5";  

			Log.i(TAG, "Creating Hessian distribution service proxy Vs. URL "+DISTRIBUTION_SERVICE_URL); 
			distributionService = (DistributionHessianClientService) proxyFactory.create(DistributionHessianClientService.class, DISTRIBUTION_SERVICE_URL, context.getClassLoader());  
			
			final String DISTRIBUTION_TOKEN_SERVICE_URL = serverURLForToken + "/DistributionHessianClientTokenServiceV5";  

			Log.i(TAG, "Creating Hessian token service proxy Vs. URL "+DISTRIBUTION_TOKEN_SERVICE_URL); 
			tokenService = (DistributionHessianClientTokenService) proxyFactory.create(DistributionHessianClientTokenService.class, DISTRIBUTION_TOKEN_SERVICE_URL, context.getClassLoader());

		}
		catch(MalformedURLException m)
		{
			// Only distributionService is cleared here; the calls that check it then return null,
			// and init still goes on to build params.
			Log.e(TAG, "Wrong distribution server address", m);
			lastErrorFromCMS = new BCmsError("Wrong distribution server address");
			distributionService = null;
		}
		catch(Exception e)
		{
			Log.e(TAG, "Can't open access to CMS url", e);
			lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
			distributionService = null;
		}
		


		// Version parts come from the inherited getters, while the build string comes from the
		// caller.
		MobileDeviceInfo mdi = new MobileDeviceInfo();
		mdi.setVmj(getVersionMajor());
		mdi.setVmn(getVersionMinor());
		mdi.setVpt(getVersionPatch());
		mdi.setVbr(versionBuild);
		mdi.setPi("Android");

		// Define phone infos retrieved from device.
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			// Get IMSI.
			final String imsi = tMgr.getSubscriberId();
			// A null IMSI becomes an empty string so that the request always carries a value.
			if(imsi==null) mdi.setImsi("");
			else mdi.setImsi(imsi);
			Log.d(TAG, "Current IMSI " + imsi);

			// Get IMEI.
			final String imei = tMgr.getDeviceId();
			// With no IMEI, overrideLoginType 0 later replaces the af sent by the server in
			// getToken, so the client token is built from the unique user identifier rather than
			// an empty IMEI.
			if(imei==null) 
			{
				Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
				overrideLoginType = 0;
				mdi.setImei("");
				mdi.setUuid("");
			}
			else 
			{
				mdi.setImei(imei);
				// The UUID field holds the same value as the IMEI.
				mdi.setUuid(imei);
			}
			Log.d(TAG, "Current IMEI " + imei);
			
			// Get MSISDN (Current Msisdn).
			final String msisdn = tMgr.getLine1Number();
			if(msisdn==null) mdi.setMsisdn("");
			else mdi.setMsisdn(msisdn);
			Log.d(TAG, "Current MSISDN " + msisdn);

		}
		catch(Exception e)
		{
			// Any failure while reading the telephony values, such as a SecurityException when the
			// phone-state permission is absent, also forces the login type to 0 and blanks IMSI
			// and IMEI.
			Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
			overrideLoginType = 0;
			mdi.setImsi("");
			mdi.setImei("");
		}
	   
		// The OS identifier set here is the value calculateClientToken uses when af is 3.
		mdi.setDi(Build.DEVICE);		 
		mdi.setOi(Build.VERSION.SDK);

		// Create parameters object.
		params = new MobileDeviceRequestParams(uniqueUserIdentifier);
		
		// The operator string is split into a 3-character MCC and the remainder as MNC, for
		// example "12345" gives MCC "123" and MNC "45".
		final String networkOperator = tMgr.getNetworkOperator();

		if((networkOperator!=null)) 
		{
			try
			{
				final String mcc = networkOperator.substring(0, 3);
				params.setMcc(mcc);
				
				final String mnc = networkOperator.substring(3);
				params.setMnc(mnc);
			}
			catch(Exception e)
			{
				// A string shorter than three characters, including an empty one, makes substring
				// throw, so both codes fall back to "0".
				Log.e(TAG, "Error getting network operator: " +  networkOperator);
				params.setMcc("0");
				params.setMnc("0");
			}
		}
		else 
		{
			params.setMcc("0");
			params.setMnc("0");
		}
		
		// Set Gps Latitude.
		params.setGpsn(0f);

		// Set Gps Longitude.
		params.setGpst(0f);
        // The device info must be attached before any token calculation, because
        // calculateClientToken reads IMSI, IMEI and OS identifier through params.getMdi().
        params.setMdi(mdi);
        Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
	}

	
	

	@Override
	public SRW signup(String uniqueIdentifier) 
	{
        Log.d(TAG, "--->>> Performing signup() CMS API");	
        
        // Returns null without touching lastErrorFromCMS when init failed to create the proxy.
        if(distributionService==null)
        {	
       	     Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
       	     return null;
        }
        
        
	    SignupResultWrapper swrw;
	    OperationFailureReasons ofr = null;
	    
	    try
	    {
	    	printMobileDeviceRequestParams(); 
	    	// The first attempt uses the ct currently held in params; the token in the reply is
	    	// kept for the recalculation after the failure check.
	    	swrw = distributionService.signup(uniqueIdentifier, params);

	        ofr = swrw.getFr();
	        String authToken = swrw.getAt();
			// On AUTHORIZATION_REQUIRED, ct is recomputed from the returned token and signup is
			// repeated once; a second AUTHORIZATION_REQUIRED makes checkFailureReason throw.
			if(ofr == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
				calculateClientToken(authToken);
    	    	printMobileDeviceRequestParams(); 
				swrw = distributionService.signup(uniqueIdentifier, params);

	        	ofr = swrw.getFr();
			}
			printObject(swrw);
			// A failure reason other than NONE throws WsException, which the general catch turns
			// into a null result with lastErrorFromCMS carrying the reason.
			checkFailureReason(ofr);
	        calculateClientToken(authToken);
	    	SRW result = new SRW(swrw);
	    	String cmsUniqueId = result.getCmsUniqueID();
	    	// With no identifier supplied, the ID generated by the CMS is adopted, and the call
	    	// fails if the CMS returned none.
	    	if(uniqueIdentifier==null || uniqueIdentifier.equals(""))
	    	{
	    		if(cmsUniqueId!=null)
	    		{
	    			// If the input parameter "uniqueIdentifier" was null or empty
	    			setUniqueUserIdentifier(cmsUniqueId);
	    		}
	    		else
	    		{
	    			String UID_NULL =  "CMS did not return a Unique ID";
	    			Log.e(TAG, UID_NULL);
		    		lastErrorFromCMS = new BCmsError(UID_NULL);
	    			return null;
	    		}
	    	}
	    	else if(!uniqueIdentifier.equals(cmsUniqueId))
	    	{
	    		String UID_MISMATCH = "Unique ID from CMS "+cmsUniqueId +
	    				" does not match the given one "+  uniqueIdentifier;
	    		Log.e(TAG, UID_MISMATCH);
	    		lastErrorFromCMS = new BCmsError(UID_MISMATCH);
	    		setUniqueUserIdentifier(uniqueIdentifier);
	    	}
	    	else setUniqueUserIdentifier(uniqueIdentifier);
	    	lastErrorFromCMS = null;
	        return result;
	    }
	    catch(HessianConnectionException hce)
	    {
    	     Log.e(TAG, "HessianConnectionException in signup", hce);
    	     Log.e(TAG, "Cause", hce.getCause());
    	     lastErrorFromCMS = new BCmsError(hce.getMessage(), ofr);
    		 return null;
    	}
	    catch(UndeclaredThrowableException ute)
	    {
    	     Log.e(TAG, "Oops... UndeclaredThrowableException: " + ute.getUndeclaredThrowable().getClass().getName());
    	     lastErrorFromCMS = new BCmsError(ute.getMessage(), ofr);
    		 return null;
    	}
	    catch(Exception e)
	    {
    	     Log.e(TAG, "Error in signup", e);
    	     lastErrorFromCMS = new BCmsError(e.getMessage(), ofr);
    		 return null;
    	}
	}
	
	
	
	@Override
	public void setUniqueUserIdentifier(String uniqueUserIdentifier) 
	{
		// Keeps the uid in params in step with the stored identifier, because the token
		// calculation reads it through params.getUid().
		super.setUniqueUserIdentifier(uniqueUserIdentifier);
		if(params!=null) params.setUid(uniqueUserIdentifier);
	}

	@Override
	public BCmsError getLastErrorFromCMS() { return lastErrorFromCMS; }
	
	
	
	protected void calculateClientToken(String authToken) throws WsException
	{
		Log.d(TAG, "calculateClientToken CmsManagerBase");
		String identifier;
		// The token is stored on params even when no client token can be computed below, so
		// combinedLogin's up-front calculation reads the latest token.
		params.setAt(authToken);
		
		// af is an inherited field set by getToken, from the server's value or from
		// overrideLoginType.
		final int effectiveAf = af;
		
		// Authorization field: 0 = unique user identifier, 1 = IMSI, 2 = IMEI, 3 = OS identifier.
		switch (effectiveAf) 
		{ 
	    	// If the IMSI is null, this case uses the uid instead, but still records loginMethod
	    	// 1.
	    	case 1: identifier = params.getMdi().getImsi();
	    							if(identifier!=null) Log.d(TAG, "Client token calculated using IMSI \"" + identifier + "\"");
	    							else
	    							{
	    								// Fall back to the unique user identifier.
	    								identifier = params.getUid();
	    								Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + identifier + "\"");
	    							}
	    							loginMethod = 1; 
	    							break;
	    		
	    	case 2: identifier = params.getMdi().getImei(); 
	    							Log.d(TAG, "Client token calculated using IMEI \"" + identifier + "\"");
	    							loginMethod = 2; break;
	    							
	    	case 3: identifier = params.getMdi().getOi();
	    												Log.d(TAG, "Client token calculated using OS Identifier \"" + identifier + "\"");
	    												loginMethod = 3; break;
	    							
	    	case 0: identifier = params.getUid();
	    											  loginMethod = 0;
	    											  Log.d(TAG, "Client token calculated using Unique User Identifier \"" + identifier + "\"");
	    											  break;
	    											    
	    	// Any af outside 0 to 3 is treated like 0, with loginMethod 0 and the uid as
	    	// identifier.
	    	default: Log.e(TAG, "Invalid Authorization Field value " + effectiveAf + ". Using unique identifier.");
	    			 identifier = params.getUid();
	    			 Log.d(TAG, "Client token calculated using Unique User Identifier \"" + identifier + "\"");
	    			 loginMethod = 0;
	    			 break;	 
	    }
		
		// A null identifier is an error only when af is not 0; with af 0 or an out-of-range value
		// and a null uid, the method returns quietly.
		if(identifier==null && effectiveAf != 0) throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + effectiveAf);
		// ct is replaced only when both token and identifier are present; otherwise the previous
		// ct stays on params.
		if(authToken!=null && identifier!=null)  
		{
			String ct = DistributionServerUtils.getAuthValue(authToken, identifier);
			params.setCt(ct);
		}
	}	



	@Override
	public BTokenResultWrapper getToken() 
	{
		Log.d(TAG, "--->>> Performing getToken() CMS API");	
	    String authToken;
	    // Depends only on tokenService, so it can be called even when distributionService failed
	    // to initialize.
	    if(tokenService==null)
	    {
	    	Log.e(TAG, "ws.cmsservice.error -- The token service proxy was not initialized");
	    	return null;
	    }

	    BTokenResultWrapper trw;
	    try {
			trw = tokenService.getToken();
		} catch (Exception e) {
			Log.e(TAG, "Oops", e);
			trw = null;
		}
	    
	    // Both a thrown exception and a null reply end here, and lastErrorFromCMS records the failure.
	    if(trw==null)
	    {
	    	Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
	    	lastErrorFromCMS = new BCmsError("Could not perform getToken");
	    	return null;
	    }

	    OperationFailureReasons ofr = trw.getFr();
	    try
	    {
	        authToken = trw.getAt();
	        // The server's af is taken first and then replaced when init forced a login type; for
	        // example, a server af of 2 on a device with no IMEI becomes 0, so the uid is used.
	        af = trw.getAf();
	        if(overrideLoginType!=-1) af = overrideLoginType;
	        Log.e(TAG, "this.af = " + af);
	        
			// A retry happens only when the server asks for authorization; the reply to the retry
			// is checked for null, and its failure reason replaces the first.
			if(ofr == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
				// Internal error.
				Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
            	calculateClientToken(authToken);
            	trw = tokenService.getToken();
				if(trw==null)
			    {
			    	Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
			    	lastErrorFromCMS = new BCmsError("Could not perform getToken", ofr);
			    	return null;
			    }
		    	ofr = trw.getFr();
			}
            printObject(trw);
	    	// calculateClientToken runs only after the failure check passes, using the token from
	    	// the first reply.
	    	checkFailureReason(ofr);
            calculateClientToken(authToken);
	    	lastErrorFromCMS = null;
	        return trw;

	    }	    
	    catch(UndeclaredThrowableException ute)
	    {
	    	Log.e(TAG, ute.getUndeclaredThrowable().getClass().getName());
	    	lastErrorFromCMS = new BCmsError(ute.getMessage(), ofr);
	    	return null;
	    }
	    catch(Exception e)
	    {
	    	Log.e(TAG, "Error in getToken", e);
	    	lastErrorFromCMS = new BCmsError(e.getMessage(), ofr);
	    	return null;
	    }
	} //  End of getToken() method


	/**
	 * Null and NONE return normally; every other value, including any not listed, throws a
	 * WsException whose message is a "ws.login.failure" key.
	 */
	protected void checkFailureReason(OperationFailureReasons ofr) throws WsException
	{
		if( ofr != null )
		{
			String reason;
			switch(ofr)
			{
			case ACCESS_DENIED:
				reason = "ws.login.failure.accessDenied";
			break;

			case AUTHORIZATION_REQUIRED:
				reason = "ws.login.failure.authorizationRequired";
			break;
			
			case BILLING_REJECT:
				reason = "ws.login.failure.billingReject";
			break;
			
			case INTERNAL_SERVER_ERROR:
				reason = "ws.login.failure.internalServerError";
			break;
			
			case LOGIN_REQUIRED:
				reason = "ws.login.failure.loginRequired";
			break;
			
			case NONE:
			return;
			
			case NOT_IMPLEMENTED:
				reason = "ws.login.failure.notImplemented";
			break;
			
			case SMSC_REJECT:
				reason = "ws.login.failure.smscReject";
			break;
			
			case TEMPORARILY_NOT_AVAILABLE:
				reason = "ws.login.failure.temporarilyNotAvailable";
			break;
			
			case USER_DOES_NOT_EXIST:
				reason = "ws.login.failure.userDoesNotExist";
			break;
			
			case USER_HAS_EXPIRED:
				reason = "ws.login.failure.userHasExpired";
			break;

			case USER_IS_LOCKED:
				reason = "ws.login.failure.userIsLocked";
			break;
			
			case WRONG_AUTHORIZATION_TOKEN:
				reason = "ws.login.failure.wrongAuthorizationToken";
			break;
			
			case WRONG_DEVICE:
				reason = "ws.login.failure.wrongDevice";
			break;

			case WRONG_VERSION:
				reason = "ws.login.failure.wrongVersion";
			break;

			case GEOLOCATION_IS_NOT_ALLOWED:
				reason = "ws.login.failure.geoLocationIsNotAllowed";
			break;
			
			case PLATFORM_NOT_ALLOWED:
				reason = "ws.login.failure.platformNotAllowed";
			break;
			
			case MOBILE_OPERATOR_IS_NOT_ALLOWED:
				reason = "ws.login.failure.mobileOperatorIsNotAllowed";
			break;
			
			case TOO_MANY_ONLINE_IDENTIFIERS:
				reason = "ws.login.failure.tooManyOnlineIdentifiers";
			break;

			// Covers enum values that have no case of their own, so an unexpected reason still
			// ends in an exception.
			default:
				reason = "ws.login.failure.default";
			
		} // End switch(ofr)
		throw new WsException(reason);
	}
	else return;
}





	@Override
	public BCombinedLoginResultWrapper combinedLogin() 
	{ 
		// The no-argument form passes an empty UiInfo, so it always goes through
		// combinedLoginWithUiInfo; passing null to the other overload selects the plain
		// combinedLogin call.
		UiInfo coreUiInfoServer = new UiInfo();
		return combinedLogin(coreUiInfoServer);
	}

	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo coreUiInfoServer) 
	{
        Log.d(TAG, "--->>> Performing combinedLogin() CMS API" + (coreUiInfoServer==null ? "" : " with uiInfo requests"));	
	    CombinedLoginResultWrapper clrw;
	    OperationFailureReasons ofr = null;  
	    String authToken;
	    
	    // The client token is computed up front from the stored token, with the identifier
	    // calculateClientToken picks per af: 1 the IMSI (the uid when there is none), 2 the IMEI,
	    // 3 the OS identifier, any other value the uid. This runs before the proxy null check.
	    String identifier = (this.af==2) ? params.getMdi().getImei() : (this.af==3) ? params.getMdi().getOi()
	            : (this.af==1 && params.getMdi().getImsi()!=null) ? params.getMdi().getImsi() : params.getUid();
	    // Relies on the token already stored in params, which is set by an earlier
	    // calculateClientToken call such as the one getToken makes.
	    String ct = DistributionServerUtils.getAuthValue(params.getAt(), identifier);
	    params.setCt(ct);
	    
	    if(distributionService==null)
        {
       	     Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
       	     return null;
        }
	    	
	    try
	    {
	    	/* Request the HELP and ABOUT content pages in English */
			if(coreUiInfoServer!=null)
			{
				// The UI info request asks for English HELP and ABOUT pages; if filling it throws
				// UndeclaredThrowableException, the error is logged and the login goes ahead.
				try
				{
				    coreUiInfoServer.setL("en");
				    List<ContentPageDescription> cpgl = new ArrayList<ContentPageDescription>();
				    ContentPageDescription cpg = new ContentPageDescription();
				    cpg.setType(DistributionEnums.ContentPageType.HELP);
				    cpg.setVersion(-1L);
				    cpgl.add(cpg);
				    ContentPageDescription cpg2 = new ContentPageDescription();
				    cpg2.setType(DistributionEnums.ContentPageType.ABOUT);
				    cpg2.setVersion(-1L);
				    cpgl.add(cpg2);
				    coreUiInfoServer.setCp(cpgl);
				}
				catch(UndeclaredThrowableException ute)
			    {
    	             Log.e(TAG, "Error in combinedLogin (uiInfo)", ute);
				}
			}
	    	
	    	printMobileDeviceRequestParams(); 
	    	if(coreUiInfoServer==null) clrw = distributionService.combinedLogin(params);
	    	else
	    	{
	    		MobileDeviceRequestParamsWithUiInfo mdrpui = new MobileDeviceRequestParamsWithUiInfo();
	    		mdrpui.setMdrp(params);
	    		mdrpui.setUi(coreUiInfoServer);
	    		// The token is copied onto the wrapper as well as being held in the nested params.
	    		mdrpui.setAt(params.getAt());
	    		Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");
	    		clrw = distributionService.combinedLoginWithUiInfo(mdrpui);
	    	}
	    	// Only the first reply is checked for null; it is recorded as a distinct error
	    	// message.
	    	if(clrw == null)
	    	{
	    		Log.e(TAG, "CMS error in combinedLogin");
	    		lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
	    		return null;
	    	}
	    	else Log.d(TAG, "Got the clrw. Proceeding (1)");
	    	authToken = clrw.getAt();
	    	
	    	ofr = clrw.getFr();
	    	// The retry repeats the same choice between the plain call and the UI info call, using
	    	// ct recomputed from the first reply's token.
	    	if(ofr == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
	    		calculateClientToken(authToken);
	    		if(coreUiInfoServer==null) clrw = distributionService.combinedLogin(params);
	    		else
	    		{
	    			MobileDeviceRequestParamsWithUiInfo mdrpui = new MobileDeviceRequestParamsWithUiInfo();
	    			mdrpui.setMdrp(params);
		    		mdrpui.setUi(coreUiInfoServer);
		    		mdrpui.setAt(params.getAt());
		    		Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
		    		clrw = distributionService.combinedLoginWithUiInfo(mdrpui);
	    		}
			}
	    	
	    	Log.d(TAG, "Got the clrw. Proceeding (2)");
	    	ofr = clrw.getFr();
			printObject(clrw);
	    	checkFailureReason(ofr);
            // The keep-alive interval is taken from the reply only when its eka flag is set;
            // otherwise it is -1.
            keepAliveSecondsInterval = (clrw.isEka() ? clrw.getKasi() : -1);
            // ct is recomputed from the first reply's token, so later calls such as keepAlive send
            // it.
            calculateClientToken(authToken);

	    	lastErrorFromCMS = null;
	    	return clrw;
	    }
	    catch(UndeclaredThrowableException ute)
	    {
    	     Log.e(TAG, ute.getUndeclaredThrowable().getClass().getName());
    	     lastErrorFromCMS = new BCmsError(ute.getMessage(), ofr);
    		 return null;
    	}
	    catch(Exception e)
	    {
    	     Log.e(TAG, "Error in combinedLogin", e);
    	     lastErrorFromCMS = new BCmsError(e.getMessage(), ofr);
    		 return null;
    	}
	}



	@Override
	public KeepAliveResultWrapper keepAlive() 
	{
     	Log.d(TAG, "--->>> Performing keepAlive() CMS API");	
	    KeepAliveResultWrapper kaw;
	    OperationFailureReasons ofr = null;
        String authToken;

	    if(distributionService==null)
        {
       	     Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
       	     return null;
        }	
	    	
	    try
	    {
	    	// Unlike the other calls, keepAlive does not print params first; it follows the same
	    	// retry, check and recompute sequence.
	    	kaw = distributionService.keepAlive(params);
		    ofr = kaw.getFr();
		    authToken = kaw.getAt();
		    if(ofr == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
    		    calculateClientToken(authToken);
            	kaw = distributionService.keepAlive(params);
            	ofr = kaw.getFr();
			}
            printObject(kaw);
	    	checkFailureReason(ofr);
	        // Refreshes ct from this reply's token so the next call starts with a current client
	        // token.
	        calculateClientToken(authToken);
	    	lastErrorFromCMS = null;
	    	return kaw;
	    }
	    catch(Exception e)
	    {
    	     Log.e(TAG, "Error in keepAlive", e);
    	     lastErrorFromCMS = new BCmsError(e.getMessage(), ofr);
    		 return null;
    	}
	}
	
	
	
	@Override
	public SmsResultWrapper sendSms(final String target, final String msg)
	{
     	Log.d(TAG, "--->>> Performing sendSms() CMS API");	
	    SmsResultWrapper srw;
	    OperationFailureReasons ofr = null;
 
	    if(distributionService==null)
        {
       	     Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
       	     return null;
        } 
	    
        String authToken;
	    	
	    try
	    {
	    	printMobileDeviceRequestParams(); 
	    	// Target and message go through unchanged on both the first attempt and the retry.
	    	srw = distributionService.sendSms(params, target, msg);
		    ofr = srw.getFr();
		    authToken = srw.getAt();
		    if(ofr == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
    		    calculateClientToken(authToken);
    	    	printMobileDeviceRequestParams(); 
            	srw = distributionService.sendSms(params, target, msg);
            	ofr = srw.getFr();
			}
            printObject(srw);
	    	checkFailureReason(ofr);
	        calculateClientToken(authToken);
	    	lastErrorFromCMS = null;
	    	return srw;
	    }
	    catch(Exception e)
	    {
    	     Log.e(TAG, "Error in sendSms", e);
    	     lastErrorFromCMS = new BCmsError(e.getMessage(), ofr);
    	     return null;
    	}
	}
	
	
	@Override
	public TriggerCallbackResultWrapper triggerCallback(final String target)
	{
     	Log.d(TAG, "--->>> Performing triggerCallback() CMS API");	
	    TriggerCallbackResultWrapper cbrw;
	    OperationFailureReasons ofr = null;
 
	    if(distributionService==null)
        {
       	     Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
       	     return null;
        } 
	    
        String authToken;
	    	
	    try
	    {
	    	printMobileDeviceRequestParams(); 
	    	// Same sequence as sendSms, with only the target sent alongside params.
	    	cbrw = distributionService.triggerCallback(params, target);
		    ofr = cbrw.getFr();
		    authToken = cbrw.getAt();
		    if(ofr == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
    		    calculateClientToken(authToken);
    	    	printMobileDeviceRequestParams(); 
            	cbrw = distributionService.triggerCallback(params, target);
            	ofr = cbrw.getFr();
			}
            printObject(cbrw);
	    	checkFailureReason(ofr);
	        calculateClientToken(authToken);
	    	lastErrorFromCMS = null;
	    	return cbrw;
	    }
	    catch(Exception e)
	    {
    	     Log.e(TAG, "Error in triggerCallback", e);
    	     lastErrorFromCMS = new BCmsError(e.getMessage(), ofr);
    	     return null;
    	}
	}
	
	
	
	@Override
	public ApplicationUsersQueryResultWrapper queryApplicationUsers(String countryCallingCode, List<BNativeAddressBookEntry> users, boolean emailCodeSending) 
	{
	    Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");	
        ApplicationUsersQueryResultWrapper auqrw;
	    OperationFailureReasons ofr = null;

	    if(distributionService==null)
        {	
	        Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
	        return null;
        }

        String authToken;

	    try
	    {
	       	printMobileDeviceRequestParams(); 
	    	// The request object is built once and reused unchanged if the call has to be retried.
	    	ApplicationUsersQueryRequest auqr = new ApplicationUsersQueryRequest(countryCallingCode, users);
	    	auqrw = distributionService.queryApplicationUsers(params, auqr, emailCodeSending);
		    // This wrapper exposes its failure reason and token through getFailureReason and
		    // getAuthorizationToken rather than getFr and getAt.
		    ofr = auqrw.getFailureReason();
		    authToken = auqrw.getAuthorizationToken();
		    if(ofr == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
    		    calculateClientToken(authToken);
    	    	printMobileDeviceRequestParams(); 
            	auqrw = distributionService.queryApplicationUsers(params, auqr, emailCodeSending);
            	ofr = auqrw.getFailureReason();
			}
            printObject(auqrw);
	    	checkFailureReason(ofr);
	        calculateClientToken(authToken);
	    	lastErrorFromCMS = null;
	    	return auqrw;
	    }
	    catch(Exception e)
	    {
    	     Log.e(TAG, "Error in queryApplicationUsers", e);
    	     lastErrorFromCMS = new BCmsError(e.getMessage(), ofr);
    		 return null;
    	}

	}

}
