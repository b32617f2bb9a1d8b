/*
 * Runs one keep-alive check as a background job. It applies the local and the general connection
 * policies, calls CmmsApi.checkKeepAlive, retries once after a pause when the result is null, and
 * hands the final result, null included, to the callback stored on the shared CmmsKeepAlive
 * instance. That instance must be constructed beforehand, and the resubmit interval it holds is
 * also updated here and kept for later runs. An HTTP 401 from the API leads to
 * SettingsExit.exitUserPasswordLogin.
 */
package com.oblezo.android.pico.cmms;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class CmmsKeepAliveIntentService extends JobIntentService {
    static final String TAG = "KeepAliveIntentService";
    /**
     * JobIntentService needs the same job ID on every enqueue for this class.
     */
    static final int JOB_ID = 1431;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, CmmsKeepAliveIntentService.class, JOB_ID, work);
    }
    @Override
    public void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork");
        try {
            if (ConnectionManager.isLocalConnectionPolicyEnabled()) {
                if (!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
                    return;
                }
            }

            ConnectivityManager connMgr = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (!ConnectivityService.checkConnectionPolicy(connMgr)) {
                return;
            }

            KeepAliveResponse keepAliveResponse = CmmsApi.checkKeepAlive();
            if (keepAliveResponse == null) {
                try {
                    CmsCmmsAttribute cmsCmmsAttribute = CmsCmmsAttribute.CMS_KEEP_ALIVE_RESUBMIT_INTERVAL;
                    // An attribute value of -1 keeps the stored interval: with the default 5 the
                    // pause is 5000 ms, and if the attribute returns 10 the pause becomes 10000 ms
                    // and 10 is stored for later runs.
                    CmmsKeepAlive.getInstance().cmmsKeepAliveResubmitInterval = CmsAttributeWrapper.getInstance().getInt(cmsCmmsAttribute) == -1 ? CmmsKeepAlive.getInstance().cmmsKeepAliveResubmitInterval : CmsAttributeWrapper.getInstance().getInt(cmsCmmsAttribute);
                    Thread.sleep(CmmsKeepAlive.getInstance().cmmsKeepAliveResubmitInterval * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.oblezo.mvutil.Log.e(CmmsKeepAlive.TAG, "startTimer run error: " + e);
                }
                keepAliveResponse = CmmsApi.checkKeepAlive();
            }
            CmmsKeepAlive.getInstance().keepAliveResult.onKeepAliveResult(keepAliveResponse);
        } catch (JsonManagerException e) {
            // Only code 401 leads to the password-login exit; other codes are ignored, and any
            // other exception, including one thrown by the callback, is only printed.
            if (e.getHttpCode() == 401) {
                Log.d(TAG, "keep alive: password change!");
                SettingsExit.exitUserPasswordLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
