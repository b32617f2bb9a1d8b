/*
 * Reacts to a network change that was enqueued as background work. It checks whether a network is
 * connected and resets call and login state in the engine. It then either records the disconnected
 * state, or checks the new network against the connection policy before refreshing the account or
 * closing the connection. DialogCallback listeners, held in one static list shared by every
 * caller, are told to show or close connectivity dialogs. Work reaches onHandleWork only through
 * enqueueWork with the fixed job ID.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.core.app.JobIntentService;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;

public  class ConnectivityService extends JobIntentService   {
    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1001;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        // All work for this service goes through the same JOB_ID, 1001, as JobIntentService
        // expects one ID per service class.
        enqueueWork(context, ConnectivityService.class, JOB_ID, work);
    }
    static final String TAG = "ConnectivityService";

    public interface DialogCallback {
        void closeDialog();
        void createWifiLossDialog();
        void createCallBackModeDialog();
    }

    /**
     * Static so registrations are kept across service instances and are shared by the static popup
     * helpers below.
     */
    private static ArrayList<DialogCallback> dialogCallbackList = new ArrayList<DialogCallback>();

    @Override
    public void onHandleWork( Intent intent) {        // notify the engine
        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(CONNECTIVITY_SERVICE);
        boolean connect = NetworkUtils.isNetworkConnected(cm);

        // Without call handover enabled, every active call is ended on any connectivity change,
        // whether the network came up or went down.
        boolean callhandoverEnbled = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED);

        if(!callhandoverEnbled) {
            MVPhoneCommands.hangupAll();
        }

        MVPhoneCommands.isSipAlgNetwork = false;

        Log.d(TAG, "connection changed state: "
                + connect);

        // Runs before the connected check, so both the disconnected and the connected paths report
        // the login state change and start the network timer.
        MVPhoneCommands.loginStateChanged(0, 0);
        WifiManagmentManager.getInstance().startNetworkChangedTimer();
        WifiManagmentManager.getInstance().onDuringCall();
        CallBackHandler.connectivityChange(connect);

        if (!connect) {
            // Must run before the stored connection type is overwritten with -1, because the popup
            // check compares the previous stored type with TYPE_WIFI to detect a Wi-Fi loss.
            showWifiLossPopup(cm);
            Prefs.setConnectionType(-1);//set disconnected state
            try {
                // Clears the engine's network with all-null arguments; an exception here is only
                // logged and the method still returns.
                MVPhoneCommands.setNet(null, null, null, null);
                Log.d(TAG, "setNet null");
            } catch (Exception e) {
                Log.e(TAG, "setNet error: e");
            }
            return;
        }

        LanguageManager.getInstance().updateLanguage();

        // One of two policy checks decides whether the new network may be used. On rejection, the
        // network type is still stored, so the next Wi-Fi loss check compares against it, and the
        // engine connection is closed.
        if(ConnectionManager.isLocalConnectionPolicyEnabled()) {
            if (!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
                Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
                closeConnection();
                return;
            }
        }
        else {
            if (!checkConnectionPolicy(cm)) {
                Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
                closeConnection();
                return;
            }
        }

        // Under offline login, the app is marked not open and restarted instead of refreshing the
        // account.
        if (LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN) {
            Prefs.setAppOpen(false);
            PicoUtils.restartApplication();
        }
        else {
            Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));//set new connection
            Log.d(TAG, "updateAccount");
            LoginManager.updateAccount();
            // Missed calls are pulled here only when the missed_call_full_push resource flag is
            // false.
            if (!PicoUtils.getStringBoolean(R.string.missed_call_full_push)) {
                MissedCalls.startSyncMissedCalls(AndroidAdapter.getContext());
            }
            if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
                // The contact sync check runs on its own thread, so onHandleWork finishes without
                // waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CMMSAdderessBookRecords.getInstance().CheckSyncedContacts();
                    }
                }).start();
            }
            Log.d(TAG, "done");
        }
    }


    /**
     * Returns true when there is no connection or no stored policy. Otherwise it decides by
     * network type. For example, WIFI_ONLY on TYPE_MOBILE gives false, USER_CONTROLLED on
     * TYPE_MOBILE gives true, and any type other than Wi-Fi or mobile gives true. valueOf throws
     * IllegalArgumentException if the stored policy string names no enum constant.
     */
    public static boolean checkConnectionPolicy(ConnectivityManager cm) {
        Log.d(TAG, "*** checkConnectionPolicy");
        // showWifiLossPopup returns false on every path. Its loss dialogs are raised when they
        // apply, and closeAllConnectivityPopups runs each time.
        if (showWifiLossPopup(cm)) {
            Log.d(TAG, "*** showWifiLossPopup(cm) " + showWifiLossPopup(cm));
        } else {
            Log.d(TAG, "*** closeAllConnectivityPopups");
            closeAllConnectivityPopups();
        }

        if (!NetworkUtils.isNetworkConnected(cm) || CmsParamsManager.getConnectionPolicy() == null) {
            Log.d(TAG, "*** isNetworkConnected " + NetworkUtils.isNetworkConnected(cm));
            Log.d(TAG, "*** getConnectionPolicy " + CmsParamsManager.getConnectionPolicy());
            Log.d(TAG, "*** return true ");
            return true;
        }

        DistributionEnums.ConnectionPolicy connectionPolicy = DistributionEnums.ConnectionPolicy.valueOf(CmsParamsManager.getConnectionPolicy());
        Log.d(TAG, "*** connectionPolicy " + connectionPolicy);
        Log.d(TAG, "*** NetworkUtils.getNetworkTypeAsInt(cm) " + NetworkUtils.getNetworkTypeAsInt(cm));

        switch (NetworkUtils.getNetworkTypeAsInt(cm)) {
            case ConnectivityManager.TYPE_WIFI:
                // Wi-Fi is accepted only under WIFI_ONLY or USER_CONTROLLED; any other policy
                // rejects it.
                if (connectionPolicy == DistributionEnums.ConnectionPolicy.WIFI_ONLY
                        || connectionPolicy == DistributionEnums.ConnectionPolicy.USER_CONTROLLED) {
                    Log.d(TAG, "*** w t");
                    return true;
                }
                Log.d(TAG, "*** w f");
                return false;

            case ConnectivityManager.TYPE_MOBILE:
                if (connectionPolicy == DistributionEnums.ConnectionPolicy.WIFI_ONLY) {
                    Log.d(TAG, "*** 3g f");
                    return false;
                }
                Log.d(TAG, "*** 3g t");
                return true;
        }

        Log.d(TAG, "*** default true");
        return true;
    }

    /**
     * Used when the policy rejects the network: resets login state, marks the engine unregistered
     * and logs out, in that order.
     */
    private void closeConnection() {
	MVPhoneCommands.loginStateChanged(0, 0);
	MVPhoneCommands.setRegisteredState(false);
        MVPhoneCommands.logout();
    }

    /**
     * Asks each registered listener to close its dialog; with an empty list nothing happens.
     */
    private static void closeAllConnectivityPopups() {
        Log.d(TAG, "Nr of closeDialog dialogs: " + dialogCallbackList.size());
        for (DialogCallback callback : dialogCallbackList) {
            Log.d(TAG, "closeDialog");
            callback.closeDialog();
        }
    }

    /**
     * This method creates the wifi loss notification
     * @param cm ConnectivityManager
     * @return always false
     */
    private static boolean showWifiLossPopup(ConnectivityManager cm) {
        Log.d(TAG, "chack for wifi loss");
        // A resource value of "0" turns the Wi-Fi loss popup off entirely.
        if ("0".equals(AndroidAdapter.getContext().getString(R.string.enable_wifi_loss_popup))) {
            Log.d(TAG, "no need to display wifi loss popup");
            return false;
        }

        // True only when an active network exists, is connected and is Wi-Fi. A null manager or no
        // active network counts as not on Wi-Fi.
        boolean isConnectedToWifi = (cm != null
                && cm.getActiveNetworkInfo() != null
                && NetworkUtils.isNetworkConnected(cm)
                && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
        if (!isConnectedToWifi) {
            // Dialogs are raised only if the last stored type was Wi-Fi, meaning Wi-Fi was just
            // lost. After a disconnect, the stored -1 stops a second popup.
            if (Prefs.getConnectionType() == ConnectivityManager.TYPE_WIFI) {
                Log.d(TAG, "Nr of createWifiLossDialog dialogs: " + dialogCallbackList.size());
                for (DialogCallback callback : dialogCallbackList) {
                    callback.createWifiLossDialog();
                }
            }
        }
        return false;
    }

    /**
     * Removing first keeps each listener in the list at most once and moves a re-registered one to
     * the end.
     */
    public static void registerCallback(DialogCallback callback) {
        dialogCallbackList.remove(callback);
        dialogCallbackList.add(callback);
    }

    public static void unregisterCallback(DialogCallback callback) {
        dialogCallbackList.remove(callback);
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind( Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }


}
