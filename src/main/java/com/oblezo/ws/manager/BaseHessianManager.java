package com.oblezo.ws.manager;

import android.content.Context;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;

import java.util.Date;

/**
 * State and helpers shared by the Hessian CMS clients: the proxy factory, the authorization field
 * (af) the token service chose, and the keep-alive interval of the last login.
 */
public abstract class BaseHessianManager {

    private static final String TAG = "BaseHessianManager";

    protected TlsHessianProxyFactory proxyFactory;
    protected Context context;
    protected int af;
    protected int loginMethod;
    protected int overrideLoginType = -1;
    protected int keepAliveSecondsInterval;
    protected String uniqueUserIdentifier;

    /**
     * Logs the device date, which the tokens of the session are issued against. The tree sets no
     * date to check it against.
     */
    protected void checkDate() {
        Log.d(TAG, "Device date " + new Date());
    }

    protected int getVersionMajor() {
        return DeviceUtils.getVersion(context, 0);
    }

    protected int getVersionMinor() {
        return DeviceUtils.getVersion(context, 1);
    }

    protected int getVersionPatch() {
        return DeviceUtils.getVersion(context, 2);
    }

    protected void printObject(Object o) {
        if (o == null) {
            return;
        }
        String s = o.toString();
        if (s.length() > 4000) {
            Log.d(TAG, "Object part 1: " + s.substring(0, 4000));
            Log.d(TAG, "Object part 2: " + s.substring(4000));
        } else {
            Log.d(TAG, s);
        }
    }

    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        this.uniqueUserIdentifier = uniqueUserIdentifier;
    }
}
