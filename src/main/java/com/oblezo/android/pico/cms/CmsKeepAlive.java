/*
 * Runs a periodic CMS keep-alive on a java.util.Timer thread and passes each result to a callback.
 * Each tick checks the local and general connection policies, calls CmsWrapper.keepAlive, retries
 * once after a pause if that returns null, then calls the callback with the final result, which
 * may still be null. The first object built through the two-argument constructor becomes the
 * shared instance, and later ones only update its period and callback. startTimer and stopTimer
 * share the keepAliveTimer field, which also tells whether keep-alive is running.
 */
package com.oblezo.android.pico.cms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class CmsKeepAlive {
    private static CmsKeepAlive instance;
    private Timer keepAliveTimer;
    private int keepAlivePeriod;
    private int cmsKeepAliveResubmitInterval = 5;
    private KeepAliveResult keepAliveResult;
    private final static String TAG = "CmsKeepAlive";

    public interface KeepAliveResult {
        void onKeepAliveResult(BKeepAliveResultWrapper retVal);
    }

    /**
     * Leaves the shared instance and all fields untouched, so an object made this way has no
     * callback set.
     */
    public CmsKeepAlive(){

    }
    
    public CmsKeepAlive(int keepAlivePeriod, KeepAliveResult keepAliveResult){
        if (instance == null) {
            instance = this;
        }
        instance.keepAlivePeriod = keepAlivePeriod;
        instance.keepAliveResult = keepAliveResult;
    }

    public synchronized static CmsKeepAlive getInstance(){
        return instance;
    }
    
    public boolean iskeepAliveActive()
    {
    	return (keepAliveTimer != null) ? true : false;
    }

    /**
     * Clearing the field lets iskeepAliveActive report false and lets a later startTimer create a
     * fresh Timer, since a cancelled Timer cannot take new tasks.
     */
    public void stopTimer() {
        if(keepAliveTimer != null){
            keepAliveTimer.cancel();
            keepAliveTimer.purge();
            keepAliveTimer = null;
        }
    }

    public void startTimer() {
        // keepAlivePeriod is in seconds here: 30 gives 30000 ms for both the first delay and the
        // period, and Timer.schedule rejects a period of zero or less.
        long keepAlivePeriodInMillis = keepAlivePeriod * 1000;
        // A running timer is left as it is, so changing the period takes stopTimer and then
        // startTimer.
        if (keepAliveTimer == null) {
            keepAliveTimer = new Timer();
            keepAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (ConnectionManager.isLocalConnectionPolicyEnabled()){
                            if (!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())){
                                return;
                            }
                        }

                        ConnectivityManager connMgr = (ConnectivityManager)
                                AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                        if (!ConnectivityService.checkConnectionPolicy(connMgr)){
                            return;
                        }
                        BKeepAliveResultWrapper keepAliveResponse = CmsWrapper.keepAlive();
                        if(keepAliveResponse == null){
                            try {
                                CmsCmmsAttribute cmsCmmsAttribute =  CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL;
                                cmsKeepAliveResubmitInterval = CmsAttributeWrapper.getInstance().getInt(cmsCmmsAttribute) == -1 ? cmsKeepAliveResubmitInterval : CmsAttributeWrapper.getInstance().getInt(cmsCmmsAttribute);
                                // The pause runs on the Timer thread, and because schedule uses
                                // fixed delay it also pushes back the next tick.
                                Thread.sleep(cmsKeepAliveResubmitInterval * 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            keepAliveResponse = CmsWrapper.keepAlive();
                        }
                        keepAliveResult.onKeepAliveResult(keepAliveResponse);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            },keepAlivePeriodInMillis,keepAlivePeriodInMillis);
        }
    }
}
