/*
 * Wraps one ACLocationManager behind a lazily created singleton and turns location changes into
 * VoIP policy results for registered listeners. A location update from the manager, a
 * startLocationUpdates call made while location is off, and a finished status task each end in
 * checkVoipPolicy and a loop over the static listener list. When the policy is NOT_ALLOWED or
 * LOCATION_SERVICE_DISABLED while PELEPHONE_IN_ENABLED is on, an async task first sends status 2
 * to the server, and listeners hear only after it completes. getInstance must run first, since the
 * query methods return false or null while acLocationManager is null.
 */
package com.oblezo.android.pico.location;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class ACLocationManagerWrapper {

    private static final String TAG = "ACLocationManagerWrapper";

    /**
     * Set only inside getInstance on first creation; null means getInstance has not yet got a
     * manager.
     */
    private static ACLocationManager acLocationManager;
    private static String lastMcc;
    private static ACLocationManagerWrapper instance;
    /**
     * Stored by buildGoogleApiClient and handed to every acLocationManager.startLocationUpdates
     * call; null until buildGoogleApiClient runs.
     */
    private static Handler handler;
    /**
     * True while an update or policy check is pending. It is cleared on the listener path of
     * voipPolicyChangedCallback or by the status task's onPostExecute, or it takes the return
     * value of acLocationManager.startLocationUpdates.
     */
    private static boolean updateRequested;
    /**
     * Non-null only while the worker started by updateLocationCheck runs; the worker clears it
     * itself.
     */
    private Thread updateLocationThread;

    /**
     * Called by the location manager when a new location is available.
     */
    private static LocationUpdatedCallback locationUpdatedCallback = new LocationUpdatedCallback() {
        @Override
        public boolean locationUpdated() {
            Log.d(TAG, "locationUpdated reflection callback");
            // getInstance creates the wrapper if needed, and the check asks the server to be
            // updated; the return value is true in every case.
            getInstance().voipPolicyChangedCallback(true);
            return true;
        }
    };

    public interface VoipPolicyChangedCallback {
        void policyChanged(ConnectionManager.VoipPolicyResult result);
    }

    /**
     * Plain static ArrayList: registering the same callback twice notifies it twice, and
     * unregister removes one occurrence. Changing the list from inside policyChanged during the
     * loop may throw ConcurrentModificationException.
     */
    public static ArrayList<VoipPolicyChangedCallback> voipPolicyChangedCallbackList = new ArrayList<>();

    public static void registerVoipPolicyChangedCallback(VoipPolicyChangedCallback callback) {
        voipPolicyChangedCallbackList.add(callback);
    }

    public static void unregisterVoipPolicyChangedCallback(VoipPolicyChangedCallback callback) {
        voipPolicyChangedCallbackList.remove(callback);
    }

    /**
     * Gets the policy from ConnectionManager.checkVoipPolicy, passing updateServer through, and
     * mirrors it into the dialpad button preference, which becomes true only for ALLOWED.
     */
    public void voipPolicyChangedCallback(boolean updateServer) {
        final ConnectionManager.VoipPolicyResult newStatus = ConnectionManager.checkVoipPolicy(updateServer);
        final boolean pelInState = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);

        switch (newStatus) {
            case ALLOWED:
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, true);
                Log.d(TAG, "Voip policy allowed");
                break;
            case NOT_ALLOWED:
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
                // Returns before clearing updateRequested and before notifying listeners;
                // UpdateClientStatusTask2.onPostExecute does both once the server call ends.
                if (pelInState) {
                    Log.d(TAG, "Updating client status to:  IN_STATUS_FALSE");
                    new UpdateClientStatusTask2().execute(new Integer[]{2});
                    return;
                }
                Log.d(TAG, "Voip policy not allowed");
                break;
            case LOCATION_SERVICE_DISABLED:
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
                // Same deferred path as NOT_ALLOWED: listeners and the flag wait for the task.
                if (pelInState) {
                    Log.d(TAG, "Updating client status to:  IN_STATUS_FALSE");
                    new UpdateClientStatusTask2().execute(new Integer[]{2});
                    return;
                }
                Log.d(TAG, "Voip policy disabled");
                break;
        }

        // Clearing here lets the next startLocationUpdates call go ahead.
        updateRequested = false;
        for (VoipPolicyChangedCallback callback : voipPolicyChangedCallbackList) {
            callback.policyChanged(newStatus);
        }
    }

    private ACLocationManagerWrapper() {

    }

    /**
     * Not synchronized. instance is assigned before ACLocationManager.getInstance runs, so if that
     * call throws, later calls return the wrapper with a null manager.
     */
    public static ACLocationManagerWrapper getInstance() throws LocationServiceNotIncludeException {

        if (instance == null) {
            instance = new ACLocationManagerWrapper();
            acLocationManager = ACLocationManager.getInstance();
        }
        return instance;
    }

    public synchronized boolean isInitialized() {
        boolean res = false;
        if (acLocationManager != null) {
            res = acLocationManager.isInitialized();
            Log.d(TAG, "isInitialized: " + res);
        }
        return res;
    }

    /**
     * Saves the handler even when acLocationManager is null, and returns false in that case.
     * locationUpdatedCallback is what lets the manager trigger a policy check.
     */
    public static synchronized boolean buildGoogleApiClient(final Context context,
                                                            final Handler handler,
                                                            final int interval,
                                                            final int fastestInterval,
                                                            final int priority) {
        ACLocationManagerWrapper.handler = handler;
        boolean res = false;
        if (acLocationManager != null) {
            res = acLocationManager.buildGoogleApiClient(context, interval, fastestInterval, priority, locationUpdatedCallback);
            Log.d(TAG, "buildGoogleApiClient: " + res);
        }
        return res;
    }

    public void startLocationUpdates() {

        // Only one request runs at a time. The flag is cleared when a policy result is
        // delivered to the listeners, or at once when the client has not connected yet.
        if (updateRequested) {
            Log.d(TAG, "update already on progress");
            return;
        }
        updateRequested = true;
        // With location off, the policy is checked at once without a server update, and that call
        // clears the flag or leaves it to the status task.
        if (!isLocationEnabled()) {
            Log.d(TAG, "No need for location updates");
            voipPolicyChangedCallback(false);
            return;
        }

        if (acLocationManager != null) {
            Log.d(TAG, "startLocationUpdates");
            // false lets the next call retry at once; true holds until a policy result is
            // delivered.
            updateRequested = acLocationManager.startLocationUpdates(handler);
        }
    }

    public boolean isLocationEnabled() {
        boolean res = false;
        if (acLocationManager != null) {
            // The static call is guarded by the instance field, so it reports false before
            // getInstance has run.
            res = ACLocationManager.isLocationEnabled();
            Log.d(TAG, "isLocationEnabled: " + res);
        }
        return res;
    }

    public boolean lastLocationIsValid() {
        boolean res = false;
        if (acLocationManager != null) {
            res = acLocationManager.lastLocationIsValid();
            Log.d(TAG, "lastLocationIsValid: " + res);
        }
        return res;
    }

    public String getMccExternal() {
        String res = null;
        if (acLocationManager != null) {
            res = acLocationManager.getMccExternal();
            Log.d(TAG, "getMccExternal: " + res);
            // Remembers the latest external value, null included.
            lastMcc = res;
        }
        return res;
    }

    public String getMccInternal() {
        String res = null;
        if (acLocationManager != null) {
            res = acLocationManager.getMccInternal();
            Log.d(TAG, "getMccInternal: " + res);
        }
        return res;
    }

    /**
     * Starts at most one worker at a time, and only when the last location is valid. The worker's
     * policy result is discarded, so listeners are not notified and updateRequested is left alone.
     */
    public void updateLocationCheck() {
        Log.d(TAG, "updateLocationCheck");
        if (updateLocationThread == null && lastLocationIsValid()) {
            Log.d(TAG, "updateLocationThread null");
            updateLocationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // No null check here; lastLocationIsValid returned true only because
                    // acLocationManager was non-null at that moment.
                    acLocationManager.startLocationUpdates(handler);
                    ConnectionManager.checkVoipPolicy(true);
                    updateLocationThread = null;
                }
            });
            updateLocationThread.start();
        }
    }

    /**
     * Updates the client status on the server, then rechecks the VoIP policy.
     */
    private class UpdateClientStatusTask2 extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Stays false when updateClientStatus throws, so onPostExecute then reports FAILURE.
         */
        private boolean res;
        private int errorCode = -1; // default is illegal code

        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                Log.d(TAG, "UpdateClientStatusTask2 with status: " + params[0]);
                res = CmmsApi.updateClientStatus(
                        Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), params[0]);

            } catch (JsonManagerException jme) {
                errorCode = jme.getErrorCode();
                Log.e(TAG, "UpdateClientStatusTask2", jme);
                Log.d(TAG, "cause: " + jme.getCause());
                Log.d(TAG, "getMessage: " + jme.getMessage());
            } catch (Throwable t) {
                Log.e(TAG, "UpdateClientStatusTask21", t);
            }
            // Returns the requested status, not the server result; success is carried by res.
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);

            PelephoneLoginGuiListener.PelephoneResultState resultState;
            if (!res) {
                resultState = PelephoneLoginGuiListener.PelephoneResultState.FAILURE;

            } else {
                resultState = PelephoneLoginGuiListener.PelephoneResultState.SUCCESS;

                // update pelephone in if succeed updating client status
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED,
                        status == 1);
                CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
            }
            Log.d(TAG, "UpdateClientStatusTas2: " + resultState);

            // Rechecks without a server update and notifies listeners directly. Unlike
            // voipPolicyChangedCallback, it neither touches the dialpad preference nor starts
            // another task, so the two cannot loop.
            ConnectionManager.VoipPolicyResult newStatus = ConnectionManager.checkVoipPolicy(false);
            updateRequested = false;
            for (VoipPolicyChangedCallback callback : voipPolicyChangedCallbackList) {
                callback.policyChanged(newStatus);
            }
        }
    }

    public interface LocationUpdatedCallback {
        boolean locationUpdated();
    }
}
