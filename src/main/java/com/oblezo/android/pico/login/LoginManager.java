/*
 * LoginManager keeps the process-wide login state in static fields: the combined login result
 * clrw, the SIP parameters built from it, the CMS token, the call policy and an in-memory app-open
 * flag. A usual path runs performGetToken, which configures CmsWrapper and fetches a token. It
 * then runs initClrwSettings, which loads clrw from offline storage if unset, fills sipParams,
 * copies CMS attributes into preferences and timers, and ends in updateAccount to hand the SIP
 * account to the phone engine and log in. reset and checkSilentReloginRrequirements re-enter this
 * path when credentials change or a relogin is due. App lifecycle is read by pairing the in-memory
 * flag with the persisted Prefs app-open flag.
 */
package com.oblezo.android.pico.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.cmms.CmmsKeepAlive;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.cms.CmsKeepAlive;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.data.Enums.BooleanExtended;
import com.oblezo.android.pico.data.Enums.UserControlled;
import com.oblezo.android.pico.data.Enums.UserControlledWithDefaults;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginBrandingType;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.paltel.PaltelLoginHandler;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.policy.CallPolicy;
import com.oblezo.android.pico.policy.ConnPolicy;
import com.oblezo.android.pico.policy.RegCallPolicy;
import com.oblezo.android.pico.policy.WhiteList;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PEF;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.miniphone.Account;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.AutoStartupMode;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LoginManager
{
    /**
     * Most messages here log under this tag; a few lines log under "BBB" instead.
     */
    static final String TAG = "LoginActivity";
    /**
     * Set on entry to updateAccount and cleared on each of its return paths, so a nested call made
     * while one is running returns false at once.
     */
    private static boolean updatingAccount = false;

    /**
     * Created lazily by initClrwSettings or getSipParams; reset and createPushAccount dereference
     * it directly, so one of those must have run first.
     */
    private static SipParams sipParams = null;

    /**
     * Rebuilt by updateAccount from clrw only after the CMS codecs were set; when that step
     * throws, the previous policy stays in place.
     */
    public static CallPolicy callPolicy = null;
    public static WhiteList whiteList = null;

    /**
     * Starts false in every new process, which is what lets getAppState tell a crash (persisted
     * flag true, this flag false) from a running session.
     */
    private static boolean isAppOpen = false;
    /**
     * Null until setClrw or reset sets it, or until one of the lazy loaders reads it from
     * OfflineMode.
     */
    public static BCombinedLoginResultWrapper clrw = null;
    /**
     * Holds the token from the last performGetToken; it is null after push mode or a failed fetch.
     */
    private static BTokenResultWrapper trw = null;
    /**
     * UPC_LOGIN makes performGetToken return true without contacting the CMS.
     */
    public static LoginMethod loginMethod = LoginMethod.PICO_LOGIN;

    /**
     * Each state is a pair of (isAppOpen, persisted flag): ACTIVE is (true, true), CLOSED (false,
     * false), LOGOUT (true, false) and CRUSHED (false, true); setAppState writes these pairs and
     * getAppState reads them back.
     */
    public enum AppLoginState{
        CLOSED, CRUSHED, LOGOUT, ACTIVE
    }

    /**
     * Returns true without a network call when cmms_enable is true or the login method is
     * UPC_LOGIN. Otherwise it configures CmsWrapper and returns false in push mode. Outside push
     * mode it returns true only if CmsWrapper.getToken gave a non-null result, which is kept in
     * trw.
     */
    public static boolean performGetToken()
    {
        boolean res = true;
        if (PicoUtils.getStringBoolean(R.string.cmms_enable))
        {
            return  true;
        }

        if (loginMethod == LoginMethod.UPC_LOGIN){
            return  true;
        }

        // Runs on every call that gets past the two early returns, including push mode, so the
        // wrapper is configured before getToken below.
        initCmsWrapper();

        Log.d(TAG, "push mode state " +  Prefs.getPushMode());
        // Push mode clears trw and returns false, even though nothing failed, so callers see no
        // token.
        if (Prefs.getPushMode()){
            // no cms token in local push mode
            trw = null;
            Log.d(TAG, "push mode don't need cms token");
            return  false;
        }

        //Distribution Services
        trw = CmsWrapper.getToken();
        
        if (trw != null) {
            res = true;
            Log.d(TAG,  "Got the token from the CMS " + trw.getAt());
        } else {
            Log.e(TAG,  "Couldn't get the CMS token!");
            res = false;
        }
        
        return res;
    }
    
    /**
     * Reads the base and token URLs, branch name, CMS version number, certificate issuer filter
     * list and two flags from resources. It passes them to CmsWrapper, setting the version before
     * init and the base64-header flag after it.
     */
    public static void initCmsWrapper()
    {
        //Get cms base url and token url string from the resources and send it to cms wrapper
        String cmsBaseUrl  = AndroidAdapter.getContext().getString(R.string.cms);
        Log.d(TAG, "Distribution Service Base URL:" + cmsBaseUrl); 

        String cmsTokenServiceUrl = AndroidAdapter.getContext().getString(R.string.token_service);
        // When the token service string is null, the token requests use the base URL.
        if (cmsTokenServiceUrl == null) {
            cmsTokenServiceUrl = cmsBaseUrl;
        }
        Log.d(TAG,"Token Service Base URL:" + cmsTokenServiceUrl); 
        
        
        Context context = AndroidAdapter.getContext().getApplicationContext();
        String branchName = context.getString(R.string.branch_name);
        String cmsVersion = context.getString(R.string.cms_version);
        // cms_version must be a decimal integer string; otherwise parseInt throws
        // NumberFormatException, which leaves this method and performGetToken.
        int cmsVersionNumberOnly = Integer.parseInt(cmsVersion);
        CMSVersion versionTemp = CMSVersion.version4;
        
        
        // 4 to 8 map to the like-named versions and 9 selects version5JSON; any other number keeps
        // the version4 default. Example: "9" gives version5JSON, "3" gives version4.
        switch (cmsVersionNumberOnly) {
        case 4:
            versionTemp = CMSVersion.version4;
            break;
        case 5:
            versionTemp = CMSVersion.version5;
            break;
        case 6:
            versionTemp = CMSVersion.version6;
            break;
        case 7:
            versionTemp = CMSVersion.version7;
            break;
        case 8:
            versionTemp = CMSVersion.version8;
            break;
        case 9:
            versionTemp = CMSVersion.version5JSON;
            break;
        }
        
        // The resource array is copied into a list for CmsWrapper.init, together with the
        // use_native_trust_manager flag.
        String [] issuerFilterArray = AndroidAdapter.getContext().getResources().getStringArray(R.array.ssl_certificate_issuer_filter_list);
        List<String> issuerFilterList = new ArrayList<String>();
        for (String curIssume : issuerFilterArray ){
            issuerFilterList.add(curIssume);
        }
        
        final CMSVersion versionFinal = versionTemp;
        
        Log.d(TAG, versionFinal.toString());
        CmsWrapper.setCMSVersion(versionFinal);
        CmsWrapper.init(cmsBaseUrl,cmsTokenServiceUrl,context,branchName, issuerFilterList, PicoUtils.getStringBoolean(R.string.use_native_trust_manager));
        CmsWrapper.setUseBase64Headers(PicoUtils.getStringBoolean(R.string.use_base64_headers));
    }
    
    /**
     * Returns false only when clrw is unset and none can be read from offline storage. Otherwise
     * it fills sipParams from clrw and applies the CMS attributes and offline-mode limit. It then
     * leaves push mode and calls updateAccount, returning true whatever updateAccount returned.
     */
    public static boolean initClrwSettings()
    {
        if (clrw == null) {
            clrw = new OfflineMode(null).readClrw();
        }
        
        if (clrw == null) {
            return false;
        }
        
        // Get the sip params we will use
        if (sipParams == null) {
            sipParams = new SipParams();
        }
        
        sipParams.setSipConfiguration(clrw);
        
        saveCLRWSettings();
        
        handleUPCAttributes();

        // In push mode the clrw came from the local file; push mode is turned off and
        // PhApp.appInit is set, so startMainScreen will not call PhApp.init again.
        if (Prefs.getPushMode()){
            Log.d(TAG, "push mode read the clrw from the local file ");
            Prefs.setPushMode(false);
            PhApp.appInit = true;
        }
        
        updateAccount();
        return true;
    }
    
    /**
     * Registers a push SIP account built from sipParams, with proxy host, port and transport taken
     * from the push CMS attributes or, where those are unset, from the stored push call params.
     * Engine errors are logged and not rethrown.
     */
    public static void createPushAccount()
    {
        String  sipProxyTransport;

        sipProxyTransport = sipParams.getSipProxyTransport();
        String sipDomain = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.PUSH_SIP_DOMAIN);
        int sipPort = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.PUSH_SIP_PORT);

        C2dmCallParams cmp = Prefs.getPushModeCallParams();

        // A transport in the stored call params overrides the transport from sipParams.
        if (cmp.getSswTransportType() != null){
            sipProxyTransport = cmp.getSswTransportType();
        }

        if (sipDomain == null){
            sipDomain = cmp.getMvpnsSipHost();
        }
        Log.d("BBB", "Sip port = " + sipPort);
        // -1 is treated as an unset port attribute; the port is then parsed from the call params,
        // and a non-numeric string throws NumberFormatException out of this method.
        if (sipPort == -1){
            sipPort = Integer.valueOf(cmp.getMvpnsSipPort());
        }
        
        
        String proxy = null;
        // A null domain or "0" falls back to the proxy IP in sipParams; any other value is used as
        // the proxy host itself.
        if (sipDomain == null || sipDomain.equals("0")) 
        {
            proxy = sipParams.getSipProxyIp();
        }
        else 
        {
            proxy = sipDomain; 
        }
        
        // The overrides are applied to this new SipParams object, and the sipParams field is not
        // reassigned.
        SipParams mySip = new SipParams(sipParams);
        mySip.setSipProxyIp(proxy);
        mySip.setSipProxyPort(sipPort);
        mySip.setSipProxyTransport(sipProxyTransport);
        try
        {
            MVPhoneCommands.setPushAccount
            (
                mySip.getSipUserName(), 
                mySip.getSipUserId(),
                mySip.getSipUserPassword(),
                mySip.getSipDisplayName(), 
                mySip.getSipProxyDomain(), 
                mySip.getSipProxyTransportObject(),  
                mySip.getSipProxyIp(), 
                mySip.getSipProxyPort()
            );
            
            Log.d(TAG, "setPushAccount");
        }
        catch (SipException sipEx)
        {
            Log.e(TAG, "createPushAccount error", sipEx);
        }
    }

    
    /**
     * Applies clrw and CMS attribute values to preferences, then starts call interception,
     * keep-alive timers, location updates and the emergency manager. clrw must be non-null, since
     * it is dereferenced directly; initClrwSettings checks this before calling.
     */
    private static void saveCLRWSettings()
    {
        Log.d(TAG, "saveCLRWSettings");

        RegCallPolicy.getInstance().init();

        int ratingTimeInitialInt = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.APP_RATING_INITIAL_MESSAGE_INTERVAL);
        int ratingTimeSecondaryInt = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.APP_RATING_SECONDARY_MESSAGE_INTERVAL);
        // The rating intervals are stored under the current customer id only when both attributes
        // are set, that is, not -1.
        if (ratingTimeInitialInt != -1 && ratingTimeSecondaryInt != -1) {
            Prefs.setAppRatingInitialMessageInterval(Prefs.getCustomerId(), ratingTimeInitialInt);
            Prefs.setAppRatingSecondaryMessageInterval(Prefs.getCustomerId(), ratingTimeSecondaryInt);
        }

        //Auto startup mode handling
        if (clrw.getCc() != null) {
            if (clrw.getCc().getAsm() != null) {
                // ENABLED or DISABLED forces the preference and locks it; USER_CONTROLLED keeps
                // the user's choice and allows changes. Example: DISABLED stores auto-startup
                // false and change-allowed false.
                if (clrw.getCc().getAsm() != AutoStartupMode.USER_CONTROLLED) {
                    Boolean autoStartUpModeChecked = clrw.getCc().getAsm() == AutoStartupMode.ENABLED ? true : false;
                    Prefs.setAutoStartupMode(autoStartUpModeChecked);
                }
                Boolean enableAutoStartupModeChange = clrw.getCc().getAsm() == AutoStartupMode.USER_CONTROLLED ? true : false;
                Prefs.setEnableAutoStartupModeChange(enableAutoStartupModeChange);  
            }
        }
        
        //Stun setting handling
        CmsAttributeWrapper caw = CmsAttributeWrapper.getInstance();
        int stunSettingInt = caw.getInt(CmsCmmsAttribute.STUN_SETTING);
        // Any value other than USER_CONTROLLED forces STUN_ENABLED, true only for ENABLED; the
        // setting itself is stored in every case.
        UserControlled stun_setting = UserControlled.findValue(stunSettingInt);
        
        if (stun_setting != UserControlled.USER_CONTROLLED) {
            Prefs2.setBoolean(PF.STUN_ENABLED, stun_setting == UserControlled.ENABLED ? true : false);
        }
        
        Prefs2.setEnum(PEF.STUN_SETTING, stun_setting);
        
        
        //video setting handling
        CmsAttributeWrapper cmsAttributeWrapper = CmsAttributeWrapper.getInstance();
        int videoSettingInt = cmsAttributeWrapper.getInt(CmsCmmsAttribute.VIDEO_SETTING);
        UserControlledWithDefaults videoAttr = UserControlledWithDefaults.findValue(videoSettingInt);
        BooleanExtended isVideoAtrrNotInit = Prefs2.getEnum(PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN);
        // isNotInit is true when the stored value is anything other than NOT_INITIALIZE, so the
        // two default branches below write a value only while it is still NOT_INITIALIZE.
        boolean isNotInit = isVideoAtrrNotInit != BooleanExtended.NOT_INITIALIZE ? true : false;
        
        // Forced values overwrite the stored choice; user-controlled values only seed it once.
        // Example: USER_CONTROLLED_DEFAULT_ENABLED with NOT_INITIALIZE stored writes TRUE, but
        // with FALSE stored leaves FALSE and only marks the setting user-controlled.
        switch (videoAttr) {
        case ENABLED:
            //enabled
            Prefs2.setEnum(PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, BooleanExtended.TRUE);
            Prefs2.setEnum(PEF.VIDEO_SETTING, UserControlled.ENABLED);
            break;
        case DISABLED:
            //disable
            Prefs2.setEnum(PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, BooleanExtended.FALSE);
            Prefs2.setEnum(PEF.VIDEO_SETTING, UserControlled.DISABLED);
            break;
        case USER_CONTROLLED_DEFAULT_DISABLED:
            if (isNotInit == false)
                Prefs2.setEnum(PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, BooleanExtended.FALSE);
            Prefs2.setEnum(PEF.VIDEO_SETTING, UserControlled.USER_CONTROLLED);
            break;
        case USER_CONTROLLED_DEFAULT_ENABLED:
            if (isNotInit == false)
                Prefs2.setEnum(PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, BooleanExtended.TRUE);
            Prefs2.setEnum(PEF.VIDEO_SETTING, UserControlled.USER_CONTROLLED);
            break;
        }
        

        Log.d(TAG, "initCallInterception");
        // Runs after the preferences above are written, on every call.
        OutCallReceiver.initCallInterception();


        Log.d(TAG, "check keep alive");


        // Enabled by the clrw flag, with its interval from clrw; this timer is stopped and then
        // started, while the cmms timer below is only started.
        if (clrw.isEka()){
            Log.d(TAG, "cms keep alive enabled");

            int kasi = clrw.getKasi();
            new CmsKeepAlive(kasi, CmsKeepAliveManager.keepAliveResult);
            CmsKeepAlive.getInstance().stopTimer();
            CmsKeepAlive.getInstance().startTimer();

        }

        Log.d(TAG, "CmsAttributeWrapper.getInstance().isKeepAliveEnabled(): " + CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CLIENT_KEEP_ALIVE_ENABLED));

        // Enabled by a CMS attribute rather than by clrw, with its interval from the
        // CLIENT_KEEP_ALIVE_TIMEOUT_MIN attribute.
        if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CLIENT_KEEP_ALIVE_ENABLED)){
            Log.d(TAG, "cmms keep alive enabled");

            int kasi = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CLIENT_KEEP_ALIVE_TIMEOUT_MIN);
            new CmmsKeepAlive(kasi, CmmsKeepAliveManager.keepAliveResult);
            CmmsKeepAlive.getInstance().startTimer();

        }

        // init number manipulation
        CmsAttributeWrapper cmsAttribute = CmsAttributeWrapper.getInstance();
        int nmVal = cmsAttribute.getInt(CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING);
        UserControlledWithDefaults numberManipulationVal = UserControlledWithDefaults.findValue(nmVal);
        // Forced values hide the number manipulation option and user-controlled values show it.
        switch(numberManipulationVal){
        case ENABLED:
        case DISABLED:
            //Always invisible
            Prefs2.setBoolean(PF.NUMBER_MANIPULATION_VISIBLE, false);
            break;
        case USER_CONTROLLED_DEFAULT_ENABLED:
        case USER_CONTROLLED_DEFAULT_DISABLED:
            //Always visible
            Prefs2.setBoolean(PF.NUMBER_MANIPULATION_VISIBLE, true);
            break;
        }
            
        // The manager is initialised for every value except DISABLED. The default selection is
        // written only while NUMBER_MANIPULATION_INIT is false and the manager holds an object; it
        // is true only for USER_CONTROLLED_DEFAULT_ENABLED.
        if( numberManipulationVal != UserControlledWithDefaults.DISABLED){
            NumberManipulationManager.getInstance().init();
            Boolean init = Prefs2.getBoolean(PF.NUMBER_MANIPULATION_INIT); 
            boolean isEnable = (numberManipulationVal == UserControlledWithDefaults.USER_CONTROLLED_DEFAULT_ENABLED ? true : false);
            if ( !init && NumberManipulationManager.numberManipulationObject != null){
                //if first Login from device, set enable/disable by default state.
                Prefs2.setBoolean(PF.NUMBER_MANIPULATION_SELECTED, isEnable);
            }
        }
            
        
        // The CMS default overwrites the local connection policy only while the local dirty flag
        // is false; an unset value of -1 becomes 0. Example: attribute -1 stores 0, attribute 2
        // stores 2.
        if (Prefs2.getBoolean(PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG) == false){
            int currentGlobalConnPolicyInCms = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CONN_POLICY_DEFAULT_SETTNGS);

            if (currentGlobalConnPolicyInCms == -1){
                currentGlobalConnPolicyInCms = 0;
            }
            Log.d("BBB","new localConnPolicy = " + currentGlobalConnPolicyInCms);
            Prefs2.setInt(PF.LOCAL_CONNECTION_POLICY, currentGlobalConnPolicyInCms);
        }

        // The home-and-go flag and the home country MCC are copied on every call, including null
        // or false values.
        boolean isHomeAndGoEnabled = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.HOME_AND_GO_ENABLED);
        Log.d("BBB", "homeAndGo = " + isHomeAndGoEnabled);
        Prefs2.setBoolean(PF.HOME_AND_GO_ENABLED, isHomeAndGoEnabled);

        String homeCountryMcc = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.HOME_COUNTRY_MCC);
        Log.d("BBB", "home country mcc = " + homeCountryMcc);
        Prefs2.setString(PF.HOME_COUNTRY_MCC, homeCountryMcc);

        // "home and go": the location client with its updates; each fix checks the VoIP policy where the phone is
        if (isHomeAndGoEnabled) {
            ACLocationManagerWrapper location = ACLocationManagerWrapper.getInstance();
            if (!location.isInitialized()) {
                // a fix stays valid for an hour; without one, the country waits for it 20 times 500 ms
                ACLocationManagerWrapper.buildGoogleApiClient(AndroidAdapter.getContext(), new Handler(Looper.getMainLooper()),
                        60 * 60 * 1000, 500, 20);
            }
            // Updates are started on every call while home-and-go is enabled, after the one-time
            // client build.
            location.startLocationUpdates();
        }
        // Started on every call, whether or not home-and-go is enabled.
        EmergencyVoipManager.getInstance().start();
    }

    /**
     * Stores the offline-mode counter limit only when the attribute is 0 or more; -1 leaves the
     * stored limit unchanged. Example: 0 is stored, -1 is ignored.
     */
    private static void handleUPCAttributes() {
        int cmsOfflineModeCounterLimit = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_OFFLINE_MODE_COUNTER_LIMIT);

        if (cmsOfflineModeCounterLimit > -1) {
            Prefs.setOfflineModeMaxCounter(cmsOfflineModeCounterLimit);
        }
    }


    
    /*
     * Signs off the client and restarts the application,
     * clearing the remember me flag if requested
     **/
    public static void signOffClient(boolean rememberMeFlag)
    {
        // The customer is deactivated, push is disabled and the engine logs out before the
        // app-open flag is cleared and the restart runs. With both flags false afterwards,
        // getAppState in a new process reports CLOSED.
        Prefs.setActivated(Prefs.getCustomerId(), false);
        Prefs.setPushServiceEnabled(false);
        MVPhoneCommands.logout();
        if (rememberMeFlag)
        {
            Prefs.setRememberMe(false);
        }
        Prefs.setAppOpen(false);
        
        PicoUtils.restartApplication();
    }
    
    /**
     * Returns false if a call is already running, if the engine rejects the account, or if
     * anything else in the body throws. It returns true otherwise, even when sipParams is invalid
     * and the account step is skipped, or when login or codec errors were only logged.
     */
    public static boolean updateAccount()
    {
        if (updatingAccount){
            Log.d(TAG, "updatingAccount already!!!");
            return  false;
        }
        updatingAccount = true;

        try
        {
            // Make sure we load the domainLocalContact flag
            Account.setDomainLocalContact(PicoUtils.getStringBoolean(R.string.setDomainLocalContact));

            // OfflineMode receives null here, because clrw is null in this branch.
            if (clrw == null){
                clrw = new OfflineMode(clrw).readClrw();
            }

            // Update the SIP account with param changes
            if (sipParams == null) {
                getSipParams();
            }

            if (sipParams != null && sipParams.isSipParamsValid()) {

                //Call update account
                try  {

                    Log.d(TAG, "updateAccount: sipParams.getSipUserName(): " + sipParams.getSipUserName()
                            + " sipParams.getSipUserId(): " + sipParams.getSipUserId()
                            + " sipParams.getSipDisplayName(): " + sipParams.getSipDisplayName()
                            + " sipParams.getSipProxyIp(): " + sipParams.getSipProxyIp());

                    MVPhoneCommands.updateAccount(sipParams.getSipUserName(),
                            sipParams.getSipUserId(),
                            sipParams.getSipUserPassword(),
                            sipParams.getSipDisplayName(), 
                            sipParams.getSipProxyDomain(),
                            sipParams.getSipProxyTransportObject(),
                            sipParams.getSipProxyIp(), 
                            sipParams.getSipProxyPort());
                } catch (SipException e) {
                    Log.e(TAG, "update account error", e);
                    // The flag must be cleared on every early return, or each later call would
                    // stop at the re-entry check.
                    updatingAccount = false;
                    return false;
                }

            }

            // Login is skipped while a push-mode call is in progress; handover is requested only
            // when the CMS allows it and a call is active. Failures here are logged and do not
            // stop the codec step.
            try {
                PhApp.reinitNetwork(AndroidAdapter.getContext().getApplicationContext());
                if (!Prefs.getPushModeCallState()){
                    MVPhoneCommands.login(CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED) && MVPhoneCommands.isActiveCall());
                }
            }
            catch (Throwable ex)
            {
                Log.e(TAG, "login error", ex);
            }

            // When setting CMS codecs throws, the stand-alone codec list is applied instead and
            // callPolicy is not rebuilt.
            if (MVPhoneCommands.isAccountSet() || PicoUtils.isStandAlone())
            {
                try {
                    MVPhoneCommands.setCodecsForCms();

                    // the call policy is only built when the cms codecs were set
                    try {
                        callPolicy = new CallPolicy(getClrw());
                    } catch (Throwable t) {
                        Log.e(TAG, "ConnPolicy: callPolicy error", t);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "setCodecsFinal() failed. Running setCodecs().", t);
                    CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, false);
                }
            }

        }
        catch (Throwable t) {
            Log.e(TAG, "update account error", t);
            updatingAccount = false;
            return  false;
        }

        updatingAccount = false;
        return  true;
    }

    /**
     * For each pattern in sms_patterns_array, scans the SMS inbox for the first message the regex
     * finds a match in. The code is the token after the first ": " that follows the pattern's text
     * before ": ", split on space or dot. Example: prefix "Code" and body "Your Code: ab12. Bye"
     * give ": ab12. Bye", then ":", "ab12", and so on, so "ab12". A later pattern's match
     * overwrites an earlier one, and an empty string means nothing matched.
     */
    public static String parseSMSMessages() {
        Uri uriSMS = Uri.parse("content://sms/inbox");
        Cursor cur = null;
        String code = "";

        String[] patterns = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);

        for (int i = 0; i < patterns.length; i++) {
            cur = AndroidAdapter.getContext().getContentResolver().query(uriSMS, null, null, null, null);
            Pattern p = Pattern.compile(patterns[i]);

            // The cursor is positioned first, so an empty inbox skips the loop.
            if (cur.moveToFirst()) { // must check the result to prevent exception
                do {
                    try {
                        String msgData = cur.getString(cur.getColumnIndexOrThrow("body")).toString();
                        boolean matchFound = p.matcher(msgData).find();
                        if (matchFound) {
                            // Only the pattern text before ": " is searched for, literally, so
                            // that prefix must appear in the message as plain text.
                            int startIndex = msgData.indexOf(patterns[i].substring(0, patterns[i].indexOf(": ")));
                            String tmp = msgData.substring(startIndex, msgData.length());
                            tmp = msgData.substring(startIndex + tmp.indexOf(": "), msgData.length());
                            code = tmp.split("[ \\.]")[1];

                            Log.d(TAG, "Found UUID = " + code + " in SMS message = " + msgData);
                            // Ends the scan of this pattern's messages only; the outer loop goes
                            // on to the next pattern.
                            break;
                        }
                    }
                    catch (Exception e) {
                        //Do nothing...
                    }
                }
                while (cur.moveToNext());
            }

            cur.close();
        }

        if(code.equals("")) {
            Log.d(TAG, "UUID not found in SMS messages");
        }

        return code;
    }
    
    /**
     * In stand-alone builds, sipParams is created once from the offline clrw; in other builds, the
     * field is returned as is, possibly null.
     */
    public static SipParams getSipParams() {
        if(PicoUtils.getStringBoolean(R.string.stand_alone_enable)){
            if (sipParams == null) {
                sipParams = new SipParams();
                OfflineMode mode = new OfflineMode(null);
            
                sipParams.setSipConfiguration(mode.readClrw());
            }
        }
        return sipParams;
    }

    /**
     * Replaces clrw only; sipParams keeps its old configuration until initClrwSettings or reset
     * applies it.
     */
    public static void setClrw(BCombinedLoginResultWrapper clrw){
        LoginManager.clrw = clrw;
    }
    
    /**
     * Loads clrw from offline storage in any build, unlike getClrw, which does so only in
     * stand-alone builds.
     */
    public static void setCLRW()
    {
        if (clrw == null) {
            clrw = new OfflineMode(null).readClrw();
        }
    }
    
    /**
     * Lazily loads clrw only in stand-alone builds; elsewhere it may return null.
     */
    public static BCombinedLoginResultWrapper getClrw() {
        if(PicoUtils.getStringBoolean(R.string.stand_alone_enable)){
            if (clrw == null) {
                clrw = new OfflineMode(null).readClrw();
            }
        }
        
        return clrw;
    }
    
    public static void setAppState(AppLoginState state){
        switch(state){
        case ACTIVE:
            isAppOpen = true;
            Prefs.setAppOpen(true);
            break;
        case CLOSED:
            isAppOpen = false;
            Prefs.setAppOpen(false);
            break;
        case LOGOUT:
            // LOGOUT keeps the in-memory flag true while clearing the persisted one, which
            // getAppState reports as LOGOUT until the process ends.
            isAppOpen = true;
            Prefs.setAppOpen(false);
            break;
        case CRUSHED:
            isAppOpen = false;
            Prefs.setAppOpen(true);
            break;
        }
    }
    
    /**
     * The three checks cover exclusive flag pairs, so at most one sets the result; when both flags
     * are true it stays ACTIVE. Example: after a crash, a new process has isAppOpen false while
     * the persisted flag is still true from ACTIVE, which gives CRUSHED.
     */
    public static AppLoginState getAppState(){
        AppLoginState currentAppState = AppLoginState.ACTIVE;

        if (!Prefs.isAppOpen() && !isAppOpen) {
            currentAppState = AppLoginState.CLOSED;
        }

        if (Prefs.isAppOpen() && !isAppOpen) {
            currentAppState = AppLoginState.CRUSHED;
        }

        if (!Prefs.isAppOpen() && isAppOpen) {
            currentAppState = AppLoginState.LOGOUT;
        }

        Log.d(TAG,"App state: " + currentAppState);

        return currentAppState;
    }
    
    /**
     * The engine logs out and its accounts are cleared before the new clrw is applied, so
     * updateAccount registers the new credentials. sipParams must already exist, and
     * updateAccount's result is ignored.
     */
    public static void reset(BCombinedLoginResultWrapper newClrw){

        MVPhoneCommands.logout();
        MVPhoneCommands.clearAccounts();

        clrw = newClrw;
        
        // Get the sip params we will use
        sipParams.setSipConfiguration(clrw);
        
        // to take into effect changes in the credentials
        updateAccount();
    }
    
    /**
     * Returns true when a silent relogin was started. An empty or changed stored device id counts
     * as a device change and stores the current id. A relogin is checked when the device changed
     * or the interval is positive, and it starts when the minutes since LAST_TIME_LOGIN exceed the
     * interval. Example: interval 60 and last login 90 minutes ago give 90 > 60, so it starts.
     */
    public static boolean checkSilentReloginRrequirements()
    {
        Log.d(TAG,"checkSilentReloginRrequirements");
        boolean res = false;
        boolean isDeviceChanged = false;
        Context context = AndroidAdapter.getContext();
        String storedUniqueID = Prefs2.getString(PF.DEVICE_UNIQUE_ID);
        String currentUniqueID = PicoUtils.getIMEI(context);
        if (storedUniqueID != null && !storedUniqueID.equals("")) {
            if (!storedUniqueID.equals(currentUniqueID)) {
                Log.d(TAG,"storedUniqueID changed, set new currentUniqueID:" + currentUniqueID);
                Prefs2.setString(PF.DEVICE_UNIQUE_ID, currentUniqueID);
                isDeviceChanged = true;
            }
        } else {
            Log.d(TAG,"storedUniqueID changed, set new currentUniqueID:" + currentUniqueID);
            Prefs2.setString(PF.DEVICE_UNIQUE_ID, currentUniqueID);
            isDeviceChanged = true;
        }
        // clrw is loaded, if unset, before the relogin interval attribute is read.
        setCLRW();
        
        CmsAttributeWrapper caw = CmsAttributeWrapper.getInstance();
        int interval = caw.getInt(CmsCmmsAttribute.SILENT_RELOGIN_INTERVAL);
        if (isDeviceChanged || interval > 0) {
            long lastTimeLogin = Prefs2.getLong(PF.LAST_TIME_LOGIN);
            long currentTime = System.currentTimeMillis();
            // Integer division truncates to whole minutes, so 119 seconds counts as 1 minute.
            long diffInMinutes = (currentTime-lastTimeLogin)/1000/60;
            Log.d(TAG,"checkSilentReloginRrequirements interval: " + interval + ", min since last login: " + diffInMinutes);
            // CMMS is initialised whenever the outer condition holds, before the time check and
            // even when no relogin follows.
            BaseCmmsLoginActivity.initCMMS();

            if (diffInMinutes > interval) {
                Log.d(TAG,"checkSilentReloginRrequirements start SilentRelogin");
                res = true;
                // The PEERLESS handler also receives the device id; every other branding uses the
                // Paltel handler.
                if (LoginClassification.getLoginBrandingType() == LoginBrandingType.PEERLESS) {
                    Log.d(TAG,"peerless reloadConfiguration");
                    PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(context), isDeviceChanged);
                } else {
                    Log.d(TAG,"generic reloadConfiguration");
                    PaltelLoginHandler.getInstance().runSilentLogin(isDeviceChanged);
                }
            }
        }
        return res;
    }

    /**
     * The step every login takes on success: the app is active (so the main screen does not take the start for
     * a push), the phone is started once, and the main tabs replace the login screen.
     */
    public static void startMainScreen(Activity loginScreen) {
        setAppState(AppLoginState.ACTIVE);
        if (!PhApp.appInit) {
            PhApp.init();
        }
        // finish removes the login screen from the back stack, so Back from the main tabs does not
        // return to it.
        loginScreen.startActivity(new Intent(loginScreen, PicoStartTab.class));
        loginScreen.finish();
    }

    public static void setConnPolicy(ConnPolicy connPolicy) {
    }

}
