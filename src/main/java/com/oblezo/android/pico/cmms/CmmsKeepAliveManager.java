package com.oblezo.android.pico.cmms;

import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

/**
 * Acts on CMMS keep-alive results: a new version the server offers goes to the update manager
 * (status-bar notification with the download link).
 */
public class CmmsKeepAliveManager {

    private static final String TAG = "CmmsKeepAliveManager";

    /** Runs on the keep-alive service's worker thread. */
    public static CmmsKeepAlive.KeepAliveResult keepAliveResult = new CmmsKeepAlive.KeepAliveResult() {
        @Override
        public void onKeepAliveResult(KeepAliveResponse retVal) {
            if (retVal == null) {
                Log.w(TAG, "CMMS KeepAlive was unsuccessful");
                return;
            }
            Log.d(TAG, "CMMS KeepAlive " + retVal);
            if (retVal.isCriticalUpdate() || retVal.isVersionUpdateAvailable()) {
                UpdateManager.getInstance().setUpdateVersionLink(retVal.getDownloadLink());
                UpdateManager.getInstance().newUpdateAvailable(Prefs.getLastUpdateVersionMsg(),
                        retVal.isCriticalUpdate());
            }
        }
    };
}
