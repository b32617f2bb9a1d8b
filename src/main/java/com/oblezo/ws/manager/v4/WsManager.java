/*
 * Wraps two Hessian remote-service proxies, a distribution service and a token service, behind a
 * replaceable singleton, and builds one shared request object (params) describing the device for
 * every distribution call. init must run first: it creates both proxies and fills params from the
 * telephony manager and Build values. Every service call follows the same path: call the proxy,
 * and if the response reports AUTHORIZATION_REQUIRED, recompute the client token from the returned
 * value and call once more. It then turns any remaining failure reason into a WsException and
 * recomputes the token. Failures return null and store a BCmsError in lastErrorFromCMS, except
 * when a proxy is missing; success clears it to null.
 */
package com.oblezo.ws.manager.v4;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.BaseHessianManager;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.ManagerInterface;
import com.oblezo.ws.manager.TlsHessianProxyFactory;
import com.oblezo.ws.manager.WsException;
import com.oblezo.ws.manager.v5.SRW;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The WS Manager provides access to the services defined in B/E side.
 * This class is responsible for creating the Hessian service proxies
 * and to provide easy API to work with services.
 * @see com.oblezo.ws.manager.ManagerInterface
 *
 */

public class WsManager extends BaseHessianManager implements WsManagerInterface {

    /**
     * Created eagerly when the class loads; because setInstance can replace it with any other
     * ManagerInterface, getInstance returns whichever object was set last, not necessarily a
     * WsManager.
     */
    private static ManagerInterface ourInstance = new WsManager();
    /**
     * Starts as a placeholder error with text "?" and no failure reason, so getLastErrorFromCMS is
     * non-null before any call; a successful call sets it to null and a failing one replaces it.
     */
    private BCmsError lastErrorFromCMS = new BCmsError("?", null);
    /**
     * Shared, mutable request object sent on every distribution call. It is null until init builds
     * it. calculateClientToken updates it through setAt and setCt, and setUniqueUserIdentifier
     * updates it through setUid, so concurrent calls would see each other's changes.
     */
    private MobileDeviceRequestParams params;

    // Distribution Service instance
    private static DistributionHessianClientService distributionService;

    // Token Service instance
    private static DistributionHessianClientTokenService tokenService;

    public static ManagerInterface getInstance() {
        return ourInstance;
    }

    public static void setInstance(ManagerInterface ourInstance) {
        WsManager.ourInstance = ourInstance;
    }

    /**
     * Private, so apart from setInstance the static field above holds the only WsManager.
     */
    private WsManager() {
    }

    /**
     * Debug logging of the request before it is sent; does nothing until init has built params.
     */
    private void printMobileDeviceRequestParams() {
        if (params == null)
            return;

        String str = params.toString();
        Log.d("CMS", str);
    }

    /**
     * Must run before any service call, since the calls read the proxies and params set here. A
     * proxy-creation failure does not stop the method: it records the error and still builds
     * params, so later calls fail on the null-proxy check instead of on a null params.
     */
    @Override
    public void init(String distributionServerUrl, String tokenServerUrl, Context context, String versionBuild) {

        checkDate();

        this.context = context;

        proxyFactory = new TlsHessianProxyFactory();
        proxyFactory.setDebug(true);

        proxyFactory.setSSLCertificateIssuerFilter(null);

        try {

            // The service name is appended to the base URL, so a base of "X" yields
            // "X/DistributionHessianClientServiceV4"; the token URL below is built the same way
            // from its own base.
            String distribServiceUrl = distributionServerUrl + "/" + "DistributionHessianClientServiceV4";
            Log.i("CMS", "Creating Hessian distribution service proxy Vs. URL " + distribServiceUrl);
            distributionService = (DistributionHessianClientService) proxyFactory.create(DistributionHessianClientService.class,
                    distribServiceUrl, context.getClassLoader());

            // same but for the Token Service
            String tokenServiceUrl = tokenServerUrl + "/" + "DistributionHessianClientTokenServiceV4";
            Log.i("CMS", "Creating Hessian token service proxy Vs. URL " + tokenServiceUrl);
            tokenService = (DistributionHessianClientTokenService) proxyFactory.create(DistributionHessianClientTokenService.class,
                    tokenServiceUrl, context.getClassLoader());


        } catch (MalformedURLException mfuExc) {
            Log.e("CMS", "Wrong distribution server address", mfuExc);
            lastErrorFromCMS = new BCmsError("Wrong distribution server address");

            distributionService = null;
        } catch (Exception e) {
            Log.e("CMS", "Can't open access to CMS url", e);
            lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
            distributionService = null;
        }

        // describe the device
        MobileDeviceInfo mdi = new MobileDeviceInfo();
        // Version parts come from the base class; only the build string comes from the caller.
        mdi.setVmj(getVersionMajor());
        mdi.setVmn(getVersionMinor());
        mdi.setVpt(getVersionPatch());
        mdi.setVbr(versionBuild);
        mdi.setPi("Android");

        // All telephony reads sit inside the following try, because on Android they can throw a
        // SecurityException when phone-state permission is missing.
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            String imsi = tMgr.getSubscriberId();
            // A missing IMSI is stored as an empty string, so the value sent never becomes null
            // through this path.
            if (imsi == null) {
                mdi.setImsi("");
            } else {
                mdi.setImsi(imsi);
            }

            Log.d("CMS", "Current IMSI " + imsi);

            String imei = tMgr.getDeviceId();
            // Without an IMEI, overrideLoginType is set to 0; getToken later copies that into af,
            // so the token is then computed from the unique user identifier (case 0 in
            // calculateClientToken). Otherwise the IMEI is also used as the UUID.
            if (imei == null) {
                Log.w("CMS", "No IMEI could be read from the device. Forcing login method to UUID.");
                overrideLoginType = 0;
                mdi.setImei("");
                mdi.setUuid("");
            } else {
                mdi.setImei(imei);
                mdi.setUuid(imei);
            }

            Log.d("CMS", "Current IMEI " + imei);

            String msisdn = tMgr.getLine1Number();
            if (msisdn == null) {
                mdi.setMsisdn("");
            } else {
                mdi.setMsisdn(msisdn);
            }

            Log.d("CMS", "Current MSISDN " + msisdn);
        } catch (Exception exc) {
            Log.w("CMS", "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            overrideLoginType = 0;
            mdi.setImsi("");
            mdi.setImei("");
        }

        // Build.VERSION.SDK is the API level as a string; this OS value is what
        // calculateClientToken uses when af is 3.
        mdi.setDi(Build.DEVICE);
        mdi.setOi(Build.VERSION.SDK);

        // A new params object replaces any earlier one, so repeating init discards the values
        // stored by earlier setAt and setCt calls; it starts with the identifier held at this
        // moment.
        params = new MobileDeviceRequestParams(this.uniqueUserIdentifier);

        // The network operator string is split after its third character: "310260" gives "310" and
        // "260". A string shorter than three characters, such as "", makes substring(0, 3) throw
        // before setMcc runs, so the catch stores "0" for both parts.
        String netOperator = tMgr.getNetworkOperator();
        if (netOperator != null) {
            try {
                String mcc = netOperator.substring(0, 3);
                params.setMcc(mcc);
                String mnc = netOperator.substring(3);
                params.setMnc(mnc);
            } catch (Exception e1) {
                Log.e("CMS", "Error getting network operator: " + netOperator);
                params.setMcc("0");
                params.setMnc("0");
            }
        } else {
            params.setMcc("0");
            params.setMnc("0");
        }

        // this should be calculated
        params.setGpsn((float) 0.0);
        // Both values are sent as zero.
        params.setGpst((float) 0.0);
        params.setMdi(mdi);

        Log.i("CMS", "WS Manager was initialized OK: " + params.toString());
    }

    /**
     * Keeps params in step with the base-class identifier once init has run; before init only the
     * base field changes, and init copies it into params at creation.
     */
    @Override
    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        super.setUniqueUserIdentifier(uniqueUserIdentifier);
        if (params != null)
            params.setUid(uniqueUserIdentifier);
    }

    /**
     * Null after the last call succeeded, the "?" placeholder before any call, and otherwise the
     * most recent failure; an early return on a missing proxy leaves it unchanged.
     */
    @Override
    public BCmsError getLastErrorFromCMS() {
        return lastErrorFromCMS;
    }

    /**
     * Requires params from init. It stores the received value with setAt first, so a null argument
     * clears it. It then picks the identifier chosen by af, records loginMethod, and if both
     * values are non-null stores DistributionServerUtils.getAuthValue(value, identifier) through
     * setCt. When either is null the earlier token stays in params. It throws WsException only
     * when the identifier is null and af is not 0.
     */
    protected void calculateClientToken(String atFromCMS) throws WsException {
        String clientToken;
        String valueForAuth = null;

        params.setAt(atFromCMS);

        // Case 1 falls back to the unique user identifier when the IMSI is null but still records
        // loginMethod 1; cases 2 and 3 have no fallback.
        switch (af) {

            case 0: // unique user identifier
                valueForAuth = params.getUid();
                loginMethod = 0;
                Log.d("CMS", "Client token calculated using Unique User Identifier \"" + valueForAuth + "\"");
                break;
            case 1: // IMSI
                valueForAuth = params.getMdi().getImsi();
                if(valueForAuth != null) {
                    Log.d("CMS", "Client token calculated using IMSI \"" + valueForAuth + "\"");
                }
                else {
                    valueForAuth = params.getUid();
                    Log.d("CMS", "IMSI is null! Client token calculated using Unique User Identifier \"" + valueForAuth + "\"");
                }
                loginMethod = 1;
                break;
            case 2: // IMEI
                valueForAuth = params.getMdi().getImei();
                Log.d("CMS", "Client token calculated using IMEI \"" + valueForAuth + "\"");
                loginMethod = 2;
                break;
            case 3: // OI
                valueForAuth = params.getMdi().getOi();
                Log.d("CMS", "Client token calculated using OS Identifier \"" + valueForAuth + "\"");
                loginMethod = 3;
                break;
            // Any other value, for example 7, behaves like case 0 but is logged as an error.
            default:
                Log.e("CMS", "Invalid Authorization Field value " + af + ". Using unique identifier.");
                valueForAuth = params.getUid();
                Log.d("CMS", "Client token calculated using Unique User Identifier \"" + valueForAuth + "\"");
                loginMethod = 0;
                break;
        }

        // Example: af 0 with a null uid returns quietly and sets no token, while af 7 with a null
        // uid throws here, because the check tests af and not the branch taken.
        if ((valueForAuth == null) && af !=0) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }

        if ((atFromCMS != null) && (valueForAuth != null)) {
            clientToken = DistributionServerUtils.getAuthValue(atFromCMS, valueForAuth);
            params.setCt(clientToken);
        }
    }

    /**
     * Unlike the distribution calls, this reads af from the token response, so it is the call that
     * fixes which identifier later tokens use. A missing token proxy returns null without touching
     * lastErrorFromCMS, so the caller may see an older error or the "?" placeholder.
     */
    @Override
    public BTokenResultWrapper getToken() {

        BTokenResultWrapper tokResult;
        String atFromCMS;
        OperationFailureReasons fr = null;

        Log.d("CMS", "--->>> Performing getToken() CMS API");

        // This early null return leaves lastErrorFromCMS as it was. The caller may therefore see an
        // error from an earlier call, or the initial "?" placeholder.
        if (tokenService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The token service proxy was not initialized");
            return null;
        }

        try {

            // Any exception from the remote call, such as a network failure, is treated the same
            // as a null result below.
            tokResult = tokenService.getToken();

        } catch (Exception e) {
            Log.e("CMS", "Oops", e);

            tokResult = null;

        }

        if (tokResult == null) {
            Log.e("CMS", "Could not perform getToken. Maybe there's no network connection?");
            lastErrorFromCMS = new BCmsError("Could not perform getToken");
            return null;

        }

        fr = tokResult.getFr();

        try {
            atFromCMS = tokResult.getAt();
            af = tokResult.getAf();

            // Any value other than -1 in overrideLoginType replaces the server's choice; init sets
            // it to 0 when the IMEI cannot be read.
            if (overrideLoginType != -1) {
                af = overrideLoginType;
            }
            Log.e("CMS", "this.af = " + af);

            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                Log.w("CMS", "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
                calculateClientToken(atFromCMS);
                // A single retry. Its exceptions fall to the handlers below, and a null result
                // records the first response's reason.
                tokResult = tokenService.getToken();
                if (tokResult == null) {
                    Log.e("CMS", "Could not perform getToken (2). Maybe there's no network connection?");

                    lastErrorFromCMS = new BCmsError("Could not perform getToken", fr);
                    return null;
                }
                fr = tokResult.getFr();
            }

            printObject(tokResult);

            // Throws for every reason except null and NONE; the WsException is caught below and
            // stored with fr, so the caller gets null.
            checkFailureReason(fr);

            // The token is computed from the value in the first response, even when a retry
            // happened.
            calculateClientToken(atFromCMS);

            lastErrorFromCMS = null;
            return tokResult;
        } catch (UndeclaredThrowableException ude) {
            Log.e("CMS", ude.getUndeclaredThrowable().getClass().getName());

            lastErrorFromCMS = new BCmsError(ude.getMessage(), fr);
        } catch (Exception e) {
            Log.e("CMS", "Error in getToken", e);

            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
        }

        return null;
    }

    /**
     * Same call, retry, check and recompute path as the other distribution calls, sending params
     * unchanged. A null response makes crw.getFr() throw a NullPointerException, which the last
     * handler stores with fr still null.
     */
    public ClientInfoResultWrapper getInfo() {

        ClientInfoResultWrapper crw = null;
        String atFromCMS;
        OperationFailureReasons fr = null;

        Log.d("CMS", "--->>> Performing getInfo() CMS API");

        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try {

            printMobileDeviceRequestParams();

            crw = distributionService.getInfo(params);
            fr = crw.getFr();

            atFromCMS = crw.getAt();

            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(atFromCMS);

                printMobileDeviceRequestParams();

                crw = distributionService.getInfo(params);
                fr = crw.getFr();
            }

            printObject(crw);

            checkFailureReason(fr);
            calculateClientToken(atFromCMS);

            lastErrorFromCMS = null;
            return crw;

        } catch (HessianConnectionException hce) {
            Log.e("CMS", "HessianConnectionException in getInfo", hce);
            Log.e("CMS", "Cause", hce.getCause());

            lastErrorFromCMS = new BCmsError(hce.getMessage(), fr);

        } catch (UndeclaredThrowableException ude) {
            Log.e("CMS", "Oops... UndeclaredThrowableException: " + ude.getUndeclaredThrowable().getClass().getName());

            lastErrorFromCMS = new BCmsError(ude.getMessage(), fr);
        } catch (Exception e) {
            Log.e("CMS", "Error in getInfo", e);

            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
        }

        return null;
    }

    /**
     * Only null and NONE return normally. Every other reason throws a WsException whose message is
     * a "ws.login.failure.*" key, and values not listed use the default key.
     * AUTHORIZATION_REQUIRED is in that list, so a retry that reports it again still ends as a
     * failure.
     */
    private void checkFailureReason(OperationFailureReasons fr) throws WsException {

        if (fr == null) {
            // no error
            return;
        }

        String s = null;

        switch (fr) {

            case ACCESS_DENIED:
                s = "ws.login.failure.accessDenied";
                break;

            case AUTHORIZATION_REQUIRED:
                s = "ws.login.failure.authorizationRequired";
                break;

            case BILLING_REJECT:
                s = "ws.login.failure.billingReject";
                break;

            case GEOLOCATION_IS_NOT_ALLOWED:
                s = "ws.login.failure.geoLocationIsNotAllowed";
                break;

            case INTERNAL_SERVER_ERROR:
                s = "ws.login.failure.internalServerError";
                break;

            case LOGIN_REQUIRED:
                s = "ws.login.failure.loginRequired";
                break;

            case NONE:
                // no error
                return;

            case NOT_IMPLEMENTED:
                s = "ws.login.failure.notImplemented";
                break;

            case SMSC_REJECT:
                s = "ws.login.failure.smscReject";
                break;

            case TEMPORARILY_NOT_AVAILABLE:
                s = "ws.login.failure.temporarilyNotAvailable";
                break;

            case USER_DOES_NOT_EXIST:
                s = "ws.login.failure.userDoesNotExist";
                break;

            case USER_HAS_EXPIRED:
                s = "ws.login.failure.userHasExpired";
                break;

            case USER_IS_LOCKED:
                s = "ws.login.failure.userIsLocked";
                break;

            case WRONG_AUTHORIZATION_TOKEN:
                s = "ws.login.failure.wrongAuthorizationToken";
                break;

            case WRONG_DEVICE:
                s = "ws.login.failure.wrongDevice";
                break;

            case WRONG_VERSION:
                s = "ws.login.failure.wrongVersion";
                break;

            case PLATFORM_NOT_ALLOWED:
                s = "ws.login.failure.platformNotAllowed";
                break;

            case MOBILE_OPERATOR_IS_NOT_ALLOWED:
                s = "ws.login.failure.mobileOperatorIsNotAllowed";
                break;

            case TOO_MANY_ONLINE_IDENTIFIERS:
                s = "ws.login.failure.tooManyOnlineIdentifiers";
                break;

            default:
                s = "ws.login.failure.default";

        }

        throw new WsException(s);
    }

    /**
     * Passes a fresh UiInfo, so the language and content-page requests below are always filled in.
     */
    @Override
    public CombinedLoginResultWrapper combinedLogin() {
        UiInfo ui = new UiInfo();
        return combinedLogin(ui);
    }

    /**
     * Needs params from init, because the identifier and token are computed before the proxy null
     * check; a null params throws here instead of returning null.
     */
    @Override
    public CombinedLoginResultWrapper combinedLogin(BUiInfo ui) {

        CombinedLoginResultWrapper clrw = null;
        OperationFailureReasons fr = null;
        String atFromCMS;

        Log.d("CMS", "--->>> Performing combinedLogin() CMS API" + (ui == null ? "" : " with uiInfo requests"));

        // The token is computed before any call, with the identifier calculateClientToken picks
        // per af. params must already be set by init, because this runs before the proxy null check.
        String uIdentifier;
        // Repeats calculateClientToken's choice of identifier for af without changing loginMethod.
        // The token is computed from the value that an earlier call stored through setAt,
        // typically after getToken.
        if (af == 2) {
            uIdentifier = params.getMdi().getImei();
        } else if (af == 3) {
            uIdentifier = params.getMdi().getOi();
        } else if (af == 1 && params.getMdi().getImsi() != null) {
            uIdentifier = params.getMdi().getImsi();
        } else {
            uIdentifier = params.getUid();
        }

        String token = DistributionServerUtils.getAuthValue(params.getAt(), uIdentifier);
        params.setCt(token);

        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        // A null ui takes the plain combinedLogin path further down; otherwise the request is
        // wrapped together with the language and the content pages.
        if (ui != null) {
            try {

                String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
                if (lang.equalsIgnoreCase("iw")){   // report Hebrew by its current code
                    lang = "he";
                }

                ui.setL(lang);

                // Add CPs
                List<ContentPageDescription> contentPages = new ArrayList<ContentPageDescription>();

                // Help
                ContentPageDescription cpd_help = new ContentPageDescription();
                cpd_help.setType(DistributionEnums.ContentPageType.HELP);
                // Both pages, HELP and ABOUT, are requested with version -1, and the new list
                // replaces any pages the caller had set on ui.
                cpd_help.setVersion(-1L);
                contentPages.add(cpd_help);

                // About
                ContentPageDescription cpd_about = new ContentPageDescription();
                cpd_about.setType(DistributionEnums.ContentPageType.ABOUT);
                cpd_about.setVersion(-1L);
                contentPages.add(cpd_about);


                ui.setCp(contentPages);

            } catch (UndeclaredThrowableException ude){
                Log.e("CMS", "Error in combinedLogin (uiInfo)", ude);
            } catch (Exception e) {
                Log.e("CMS", "Error in combinedLogin", e);

                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                return null;
            }
        }

        try {

            printMobileDeviceRequestParams();

            if (ui == null) {
                clrw = distributionService.combinedLogin(params);
            } else {
                // this is wrapper that includes everything that required for combined-login with uiInfo
                MobileDeviceRequestParamsWithUiInfo mdrpwuii = new MobileDeviceRequestParamsWithUiInfo();
                mdrpwuii.setMdrp(params);
                mdrpwuii.setUi(ui);
                // The wrapper carries its own copy of params' setAt value alongside params.
                mdrpwuii.setAt(params.getAt());

                Log.d("CMS", "Calling Distribution Service combinedLoginWithUiInfo now (1)");
                clrw = distributionService.combinedLoginWithUiInfo(mdrpwuii);
            }

            if (clrw == null) {
                Log.e("CMS", "CMS error in combinedLogin");
                lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
                return null;
            }
            Log.d("CMS", "Got the clrw. Proceeding (1)");

            atFromCMS = clrw.getAt();
            fr = clrw.getFr();


            // The wrapper is rebuilt because calculateClientToken has just replaced the setAt
            // value, and the retry must carry the new value.
            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(atFromCMS);

                if (ui == null) {
                    clrw = distributionService.combinedLogin(params);
                } else {
                    // this is wrapper that includes everything that required for combined-login with uiInfo
                    MobileDeviceRequestParamsWithUiInfo mdrpwuii = new MobileDeviceRequestParamsWithUiInfo();
                    mdrpwuii.setMdrp(params);
                    mdrpwuii.setUi(ui);
                    mdrpwuii.setAt(params.getAt());

                    Log.d("CMS", "Calling Distribution Service combinedLoginWithUiInfo now (2)");
                    clrw = distributionService.combinedLoginWithUiInfo(mdrpwuii);
                }
            }

            Log.d("CMS", "Got the clrw. Proceeding (2)");

            fr = clrw.getFr();

            printObject(clrw);

            checkFailureReason(fr);

            // When keep-alive is not requested the interval becomes -1; otherwise it is the
            // server's value.
            if (clrw.isEka()) {
                keepAliveSecondsInterval = clrw.getKasi();  // if the CMS requests keep-alive, the interval will be the CMS's one
            } else {
                keepAliveSecondsInterval = -1;
            }

            // As in the other calls, the token is computed from the first response's value, which
            // setAt stores for later calls such as the next combinedLogin.
            calculateClientToken(atFromCMS);

            lastErrorFromCMS = null;
            return clrw;

        } catch (UndeclaredThrowableException ude) {
            Log.e("CMS", ude.getUndeclaredThrowable().getClass().getName());

            lastErrorFromCMS = new BCmsError(ude.getMessage(), fr);
        } catch (Exception exc) {
            Log.e("CMS", "Error in combinedLogin", exc);

            lastErrorFromCMS = new BCmsError(exc.getMessage(), fr);
        }

        return null;
    }

    /**
     * Sends params as they are, without debug logging. A single Exception handler covers the
     * wrapped-exception case, and a null response is stored as an error with fr null.
     */
    @Override
    public KeepAliveResultWrapper keepAlive() {

        KeepAliveResultWrapper karw = null;
        String atFromCMS;
        OperationFailureReasons fr = null;

        Log.d("CMS", "--->>> Performing keepAlive() CMS API");

        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try {

            karw = distributionService.keepAlive(params);
            fr = karw.getFr();

            atFromCMS = karw.getAt();

            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(atFromCMS);
                karw = distributionService.keepAlive(params);
                fr = karw.getFr();
            }

            printObject(karw);

            checkFailureReason(fr);
            calculateClientToken(atFromCMS);

            lastErrorFromCMS = null;
            return karw;

        } catch (Exception e) {
            Log.e("CMS", "Error in keepAlive", e);

            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
        }

        return null;
    }

    /**
     * The msisdn and message go through unchanged on both attempts; only params, and with it the
     * token, changes between them.
     */
    @Override
    public SmsResultWrapper sendSms(String msisdn, String msg) {

        SmsResultWrapper smsResult = null;
        String atFromCMS;
        OperationFailureReasons fr = null;

        Log.d("CMS", "--->>> Performing sendSms() CMS API");

        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try {

            printMobileDeviceRequestParams();

            smsResult = distributionService.sendSms(params, msisdn, msg);
            fr = smsResult.getFr();

            atFromCMS = smsResult.getAt();

            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(atFromCMS);

                printMobileDeviceRequestParams();

                smsResult = distributionService.sendSms(params, msisdn, msg);
                fr = smsResult.getFr();
            }

            printObject(smsResult);

            checkFailureReason(fr);
            calculateClientToken(atFromCMS);

            lastErrorFromCMS = null;
            return smsResult;

        } catch (Exception e) {
            Log.e("CMS", "Error in sendSms", e);

            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
        }

        return null;
    }

    /**
     * Follows the same path as sendSms, with the same callbackId sent on both attempts.
     */
    @Override
    public TriggerCallbackResultWrapper triggerCallback(String callbackId) {
        TriggerCallbackResultWrapper triggerCallbackResult = null;
        String atFromCMS;
        OperationFailureReasons fr = null;

        Log.d("CMS", "--->>> Performing triggerCallback() CMS API");

        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try {

            printMobileDeviceRequestParams();

            triggerCallbackResult = distributionService.triggerCallback(params, callbackId);
            fr = triggerCallbackResult.getFr();

            atFromCMS = triggerCallbackResult.getAt();

            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(atFromCMS);

                printMobileDeviceRequestParams();

                triggerCallbackResult = distributionService.triggerCallback(params, callbackId);
                fr = triggerCallbackResult.getFr();
            }

            printObject(triggerCallbackResult);

            checkFailureReason(fr);
            calculateClientToken(atFromCMS);

            lastErrorFromCMS = null;
            return triggerCallbackResult;

        } catch (Exception e) {
            Log.e("CMS", "Error in triggerCallback", e);

            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
        }

        return null;
    }

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String globalAddressBookQuery, List<BNativeAddressBookEntry> nativeAddressBook, boolean globalAddressBookByGroup) {
        ApplicationUsersQueryResultWrapper usersQueryResultWrapper = null;
        String atFromCMS;
        OperationFailureReasons fr = null;

        Log.d("CMS", "--->>> Performing queryApplicationUsers() CMS API");

        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try {

            printMobileDeviceRequestParams();

            // The request is built once and reused for the retry. The response's getFailureReason
            // and getAuthorizationToken play the roles of getFr and getAt in the other calls.
            ApplicationUsersQueryRequest usersQueryRequest = new ApplicationUsersQueryRequest(globalAddressBookQuery, nativeAddressBook);
            usersQueryResultWrapper = distributionService.queryApplicationUsers(params, usersQueryRequest, globalAddressBookByGroup);
            fr = usersQueryResultWrapper.getFailureReason();

            atFromCMS = usersQueryResultWrapper.getAuthorizationToken();

            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(atFromCMS);

                printMobileDeviceRequestParams();

                usersQueryResultWrapper = distributionService.queryApplicationUsers(params, usersQueryRequest, globalAddressBookByGroup);
                fr = usersQueryResultWrapper.getFailureReason();
            }

            printObject(usersQueryResultWrapper);

            checkFailureReason(fr);
            calculateClientToken(atFromCMS);

            lastErrorFromCMS = null;
            return usersQueryResultWrapper;

        } catch (Exception e) {
            Log.e("CMS", "Error in queryApplicationUsers", e);

            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
        }

        return null;

    }

    /**
     * Like logout and loginToCommons below, this throws UnsupportedOperationException on every
     * call, so callers must not invoke it on this manager.
     */
    public void updateSipConnectivityFailureStatus(int sipConnectionStatus,
            String failureReason) {
        throw new UnsupportedOperationException("updateSipConnectivityFailureStatus is not supported");
    }

    public void logout() {
        throw new UnsupportedOperationException("logout is not supported");
    }

    public void loginToCommons(String user, String userId, String password) {
        throw new UnsupportedOperationException("loginToCommons is not supported");
    }
    
    @Override
    public SRW signup(String phoneNumber) {
		return null;
	}

	@Override
	public void init(String distributionServerUrl, String tokenServerUrl,
			Context context, String versionBuild, List<String> args) {
		
	}

	@Override
    public void init(String distributionServerUrl, String tokenServerUrl,
			Context context, String versionBuild, List<String> args, boolean isOptInFlavor) {
		
	}

	@Override
	public void init(String distributionServerUrl, String tokenServerUrl,
			Context context, String versionBuild, List<String> args,
			boolean isOptInFlavor, int attachmentSizeLimit) {
		
	}

}
