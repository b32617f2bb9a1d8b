/*
 * Builds the request body sent to a content distribution server, fills it from telephony data,
 * build info and the app version, and signs it with a client token. setContext must run first,
 * then initParams, because the token, body and preference methods all dereference the context or
 * the params object that initParams creates. handleParams runs the usual chain: store the
 * authorization token, derive the client token from one identifier chosen by af, then attach the
 * params as the HTTP body. Helpers persist two strings in one private preferences file, map server
 * failure reasons to WsException, log large objects and copy streams to files.
 */
package com.oblezo.ws.manager.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.manager.DeviceIdGenerator;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.WsException;
import com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7;
import com.rest.android.cmsclient.data.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class V5Base extends HttpManager implements CmsRestIntegrationInterfaceV7 {

    private static final String TAG = "V5Base";
        /**
         * Set only through setContext; initParams, the version getters and the preference helpers
         * all read it, so a null here fails with a NullPointerException.
         */
        private Context context;

    /**
     * Null until initParams runs; setUniqueUserIdentifier and printMobileDeviceRequestParams check
     * for null, but the token methods and setAuthorizationToken do not.
     */
    private MobileDeviceRequestParams params;
    /**
     * Authorization field code read by calculateClientToken: 0 selects the user id, 1 IMSI, 2
     * IMEI, 3 OS identifier, and any other value falls back to the user id.
     */
    protected int af = 0;
    protected String uniqueUserIdentifier = "unknown";
    /**
     * Overwritten by each calculateClientToken call with the constant that matches the field
     * actually used.
     */
    protected int loginMethod = 0;

    /**
     * If set, overrides the login method.
     */
    protected int overrideLoginType = -1;

    /**
     * Unique User Identifier
     */
    public static final int UUID = 0;

    /**
     * Together with UUID and OS_IDENTIFIER, these values match the af codes 0 to 3 and are stored
     * in loginMethod and overrideLoginType.
     */
    public static final int IMSI = 1;

    public static final int IMEI = 2;

    /**
     * Android Operating System Identifier
     */
    public static final int OS_IDENTIFIER = 3;

    public void setContext(Context context) {
        this.context = context;
    }
    
    /**
     * Reads the IMSI, IMEI and MSISDN inside one try block, so a failure such as a missing
     * permission blanks IMSI and IMEI, leaves MSISDN unset and forces the UUID login type.
     */
    public void initParams(String versionBuild) {
        MobileDeviceInfo mdi = new MobileDeviceInfo();
        mdi.setVmj(this.getVersionMajor());
        mdi.setVmn(this.getVersionMinor());
        mdi.setVpt(this.getVersionPatch());
        mdi.setVbr(versionBuild);
        mdi.setPi("Android");

        TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            String imsi = tm.getSubscriberId();
            if (imsi == null) {
                mdi.setImsi("");
            } else {
                mdi.setImsi(imsi);
            }
            Log.d("V5Base", "Current IMSI "+imsi);
            // getDeviceId() is defined by IMEI spec
            String imei = tm.getDeviceId();
            if (imei == null) {
            	Log.w("V5Base", "No IMEI could be read from the device. Forcing login method to UUID.");
                overrideLoginType = UUID;
            	// When the device reports no IMEI, a generated ID takes its place, and an empty
            	// string is used if even that is null.
            	imei = DeviceIdGenerator.generateDeviceID(this.context);
            	if(imei == null) {
            		imei = "";
            	}
            }
            mdi.setImei(imei);
            // The uuid field always receives the same value as the IMEI field.
            mdi.setUuid(imei);
            Log.d("V5Base", "Current IMEI "+imei);
            // getLine1Number == MSISDN
            String msisdn = tm.getLine1Number();
            if (msisdn == null) {
                mdi.setMsisdn("");
            } else {
                mdi.setMsisdn(msisdn);
            }
            Log.d("V5Base", "Current MSISDN "+msisdn);
        } catch (Exception e) {
            Log.w("V5Base", "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            overrideLoginType = UUID;
            mdi.setImsi("");
            mdi.setImei("");
        }
        
        // The device identifier joins brand and model with a space.
        mdi.setDi(Build.BRAND + " " + Build.MODEL);
        // The SDK string becomes the OS identifier that calculateClientToken uses when af is 3.
        mdi.setOi(Build.VERSION.SDK);

        // Captures uniqueUserIdentifier as it is now, so set it beforehand or call
        // setUniqueUserIdentifier later to update params.
        this.params = new MobileDeviceRequestParams(uniqueUserIdentifier);

        // GET MNC and MCC
        String networkOperator = tm.getNetworkOperator();
        if(networkOperator == null) {
            this.params.setMcc("0");
            this.params.setMnc("0");
        } else {
            // The first three characters are the MCC and the rest the MNC, e.g. "310260" gives
            // "310" and "260". Shorter strings, including the empty string, throw here and fall
            // back to "0" and "0".
            try {
                String mcc=networkOperator.substring(0, 3);
                this.params.setMcc(mcc);                
                String mnc=networkOperator.substring(3);
                this.params.setMnc(mnc);
            } catch(Exception e) {
                Log.e("V5Base", "Error getting network operator: "+networkOperator);
                this.params.setMcc("0");
                this.params.setMnc("0"); 
            }
        }
        
        this.params.setGpsn(0f);
        this.params.setGpst(0f);
        
        this.params.setMdi(mdi);
        
        Log.i(TAG, "CMS Manager was initialized OK: "+this.params.toString());
    }

    protected int getVersionMajor() {
        return DeviceUtils.getVersion(this.context, 0);
    }

    protected int getVersionMinor() {
        return DeviceUtils.getVersion(this.context, 1);
    }

    protected int getVersionPatch() {
        return DeviceUtils.getVersion(this.context, 2);
    }

    /**
     * Splits long strings at 4000 characters into two log lines; a 9000-character string logs 4000
     * then 5000, so the second part can still be long.
     */
    protected void printObject(Object o) {
        if(o == null) {
            return;
        }
        
        String s = o.toString();
        if(s != null && s.length() > 4000) {
            Log.d(TAG, "Object part 1: "+s.substring(0, 4000));
            Log.d(TAG, "Object part 2: "+s.substring(4000));
        } else {
            Log.d(TAG, s);
        }
    }

    /**
     * Only null, NONE and PASSWORD_CHANGED_NEED_ACTIVATE pass; every other reason throws with the
     * reason's own message.
     */
    protected void checkFailureReason(OperationFailureReasons f_reason) throws WsException {
        if(!(f_reason == null || f_reason == OperationFailureReasons.NONE ||
                f_reason == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE)){
            String msg = f_reason.getMessage();
            throw new WsException(msg);
        }
    }

    /**
     * Both stored strings share the private "CmsClient" file under keys with that prefix; the
     * getters return null when nothing is saved, and commit writes synchronously.
     */
    private static final String PREF_CMSCLIENT = "CmsClient";
    private static final String PREF_UUID = PREF_CMSCLIENT + "Uuid";
    protected String getUUIDFromPreferences() {
        SharedPreferences prefs = this.context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREF_UUID, null);
        return uuid;
    }
    protected void setUUIDToPreferences(String uuid) {
        SharedPreferences prefs = this.context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_UUID, uuid);
        editor.commit();
    }

    private static final String PREF_FA = PREF_CMSCLIENT + "Fa";
    protected String getFaFromPreferences() {
        SharedPreferences prefs = this.context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREF_FA, null);
        return uuid;
    }
    protected void setFaToPreferences(String fa) {
        SharedPreferences prefs = this.context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_FA, fa);
        editor.commit();
    }

    /**
     * Re-signs using the authorization token already held in params.
     */
    protected void calculateClientToken() throws WsException {
        calculateClientToken(this.params.getAt());
    }

    /**
     * Stores at first, then picks the identifier by af and records loginMethod. A null value
     * throws unless af is 0, so af 0 with a null user id leaves the previous ct in place. With af
     * 1 and a null IMSI the user id is used instead. ct is recomputed only when both at and the
     * chosen value are non-null.
     */
    protected void calculateClientToken(String at) throws WsException {
        Log.d(TAG, "calculateClientToken CmsManagerBase");

        this.params.setAt(at);

        String valueForAuth = null;
        switch(this.af) {
        case 0:
            valueForAuth = this.params.getUid();
            this.loginMethod = UUID;
            Log.d(TAG, "Client token calculated using Unique User Identifier \""+valueForAuth+"\"");
            break;
        case 1:
            valueForAuth = this.params.getMdi().getImsi();
            this.loginMethod = IMSI;
            if(valueForAuth != null) {
                Log.d(TAG, "Client token calculated using IMSI \""+valueForAuth+"\"");
            } else {
                // Why in hell are you using imsi login with a null imsi?
                valueForAuth = this.params.getUid();
                Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \""+valueForAuth+"\"");
            }
            break;
        case 2:
            valueForAuth = this.params.getMdi().getImei();
            this.loginMethod = IMEI;
            Log.d(TAG, "Client token calculated using IMEI \""+valueForAuth+"\"");
            break;
        case 3:
            valueForAuth = this.params.getMdi().getOi();
            this.loginMethod = OS_IDENTIFIER;
            Log.d(TAG, "Client token calculated using OS Identifier \""+valueForAuth+"\"");
            break;
        default:
            Log.e(TAG, "Invalid Authorization Field value " + this.af + ". Using unique identifier.");
            valueForAuth = this.params.getUid();
            Log.d(TAG, "Client token calculated using Unique User Identifier \""+valueForAuth+"\"");
            this.loginMethod = UUID;
        }

        if (valueForAuth == null && this.af != 0) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + this.af);
        }

        if(at != null  && valueForAuth != null) {
            String ct = DistributionServerUtils.getAuthValue(at, valueForAuth);
            this.params.setCt(ct);
        }
    }

    @Override
    public void setUniqueUserIdentifier(String val) {
        this.uniqueUserIdentifier = val;
        if(this.params != null) {
            this.params.setUid(this.uniqueUserIdentifier);
        }
    }

    @Override
    public String getUniqueUserIdentifier() {
        return this.uniqueUserIdentifier;
    }

    protected void printMobileDeviceRequestParams() {
        if(this.params == null) {
            return;
        }
        Log.d(TAG, this.params.toString());
    }

    /**
     * When the target is missing, mkdirs followed by delete creates the parent directories and
     * removes the leaf directory it just made, so the FileOutputStream can create the file there.
     */
    protected void saveInputStream(InputStream is, String path) {
        try {
            File f = new File(path);
            if(!f.exists()) {
                f.mkdirs();
                f.delete();
            }
            OutputStream out = new FileOutputStream(new File(path));
            try {
                // Copies in 1024-byte chunks until read returns -1; this method closes the input
                // stream as well as the output, even when copying fails.
                byte[] buf = new byte[1024];
                int len;
                while((len = is.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                try {
                    is.close();
                } finally {
                    out.close();
                }
            }
            Log.d(TAG, "file saved successfully");        
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Repeats the selection logic of calculateClientToken without its entry log; a change to
     * either method's branches needs matching changes in the other.
     */
    protected void calculateClientTokenOld(String at) throws WsException {
        this.params.setAt(at);

        String valueForAuth = null;

        switch(this.af) {
        case 0:
            valueForAuth = this.params.getUid();
            this.loginMethod = UUID;
            Log.d(TAG, "Client token calculated using Unique User Identifier \""+valueForAuth+"\"");
            break;
        case 1:
            valueForAuth = this.params.getMdi().getImsi();
            this.loginMethod = IMSI;
            if(valueForAuth != null) {
                Log.d(TAG, "Client token calculated using IMSI \""+valueForAuth+"\"");
            } else {
                // Why in hell are you using imsi login with a null imsi?
                valueForAuth = this.params.getUid();
                Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \""+valueForAuth+"\"");
            }
            break;
        case 2:
            valueForAuth = this.params.getMdi().getImei();
            this.loginMethod = IMEI;
            Log.d(TAG, "Client token calculated using IMEI \""+valueForAuth+"\"");
            break;
        case 3:
            valueForAuth = this.params.getMdi().getOi();
            this.loginMethod = OS_IDENTIFIER;
            Log.d(TAG, "Client token calculated using OS Identifier \""+valueForAuth+"\"");
            break;
        default:
            Log.e(TAG, "Invalid Authorization Field value " + this.af + ". Using unique identifier.");
            valueForAuth = this.params.getUid();
            Log.d(TAG, "Client token calculated using Unique User Identifier \""+valueForAuth+"\"");
            this.loginMethod = UUID;
        }

        if (valueForAuth == null && this.af !=  0) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + this.af);
        }

        if(at != null  && valueForAuth != null) {
            String ct = DistributionServerUtils.getAuthValue(at, valueForAuth);
            this.params.setCt(ct);
        }
    }

    /**
     * Requires initParams to have run, since params is dereferenced directly.
     */
    public void setAuthorizationToken(String at) {
        this.params.setAt(at);
    }

    /**
     * Order matters: calculateClientToken() reads the token that was just stored in params, and
     * the body is attached only after ct has been set.
     */
    public void handleParams(String at) throws WsException {
        this.setAuthorizationToken(at);
        this.calculateClientToken();
        this.setParamsBody();
    }

    /**
     * Returns the instance held by this object, so changes made by the caller affect the next body
     * that is sent.
     */
    public MobileDeviceRequestParams getParams() {
        return this.params;
    }

    /**
     * Hands the current params object to HttpManager as the body; call it after the token is
     * computed so ct is included.
     */
    public void setParamsBody() {
        this.setBody(this.params);
    }

    @Override
    public int getKeepAliveSecondsInterval() {
        return -1;
    }
}
