/*
 * Keeps a fused location client from Google Play services connected and remembers the best fix
 * seen, in memory and under the EMERGENCY_CALLS_LAST_LOCATION preference. Subclasses supply
 * isEnabled, getPriority and getInterval. createLocationRequest builds and connects the client on
 * a new thread; onConnected then requests updates. onLocationChanged and getLocation pass fixes
 * through isBetterLocation, which decides whether lastLocation is replaced. setHighMode and
 * setNormalMode swap the request, and a high mode asked for before connection waits in
 * highModePending until onConnected applies it.
 */
package com.oblezo.android.pico.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

public abstract class BaseLocationUpdater implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "BaseLocationUpdater";

    /**
     * Volatile because the background thread in createLocationRequest writes it while callers read
     * it on other threads; null until that thread runs.
     */
    private volatile GoogleApiClient mGoogleClient;

    /**
     * Set by setHighMode even when it cannot apply yet and cleared by setNormalMode; onConnected
     * reapplies high mode while it is true.
     */
    private volatile boolean highModePending;

    /**
     * Replaced only when isBetterLocation approves or, when empty, loaded from preferences.
     */
    private Location lastLocation;
    /**
     * Lets createLocationRequest build a client once, until forceStart or validate resets it.
     */
    private boolean init;
    /**
     * 120 * 1000 = 120000 ms, the window isBetterLocation uses for significantly newer or older
     * fixes.
     */
    private static final long LOCATION_TIME_UPDATE = 120 * 1000; // two minutes

    /**
     * init is set before the isEnabled check, so a first call while disabled blocks later calls
     * until forceStart or validate resets init.
     */
    public void createLocationRequest() {
        if (!init) {
            Log.d(TAG, "init location");
            init = true;

            if (!isEnabled()) {
                return;
            }

            Log.d(TAG, "createLocationRequest");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // mGoogleClient stays null until this runs, so code right after
                    // createLocationRequest cannot rely on a client.
                    mGoogleClient = buildGoogleApiClient();
                    mGoogleClient.connect();
                }
            }).start();
        }
    }

    private synchronized GoogleApiClient buildGoogleApiClient() {

        return new GoogleApiClient.Builder(AndroidAdapter.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Does nothing while isEnabled is false, keeping the old client. Otherwise it drops the old
     * client and builds a fresh one.
     */
    public void forceStart() {
        if (isEnabled()) {
            GoogleApiClient oldClient = mGoogleClient;
            if (oldClient != null) {
                if (oldClient.isConnected()) {
                    // Updates are removed only from a connected client, since the API needs a
                    // connection for this call.
                    LocationServices.FusedLocationApi.removeLocationUpdates(oldClient, this);
                }
                oldClient.disconnect();
            }
            init = false;
            createLocationRequest();
        }
    }

    /**
     * If no client exists, one is recreated. This does not wait for the connection; callers skip
     * their request until mGoogleClient is non-null and connected, and onConnected requests it.
     */
    private void validate() {
        if (mGoogleClient == null) {
            Log.d(TAG, "mGoogleClient is null. creating request");
            init = false;
            createLocationRequest();
        }
        // do not wait here; onConnected requests updates once the client is connected
        if (mGoogleClient == null || !mGoogleClient.isConnected()) {
            return;
        }
        Log.d(TAG, "mGoogleClient created");
    }

    public abstract boolean isEnabled();

    public abstract int getPriority();

    public abstract long getInterval();


    /**
     * Callback provided when a location client is successfully connected. Sets up location updates
     * to start immediately.
     */
        @Override
        public void onConnected(@Nullable Bundle dataBundle) {

        // Without permission no request is made and nothing retries here; a later setNormalMode,
        // setHighMode or forceStart must start updates.
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION)){
            Log.d(TAG, "no location permission");
            return;
        }

        Log.d(TAG, "onConnected");
        validate();
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(getInterval());
        // 1000 ms lets updates arrive as often as once per second, even when getInterval is
        // longer.
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(getPriority());

        new LocationSettingsRequest.Builder().
                addLocationRequest(mLocationRequest);

        // Callbacks run on the main looper, so onLocationChanged updates lastLocation on the main
        // thread.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleClient, mLocationRequest, this, Looper.getMainLooper());

        Log.d(TAG, "Connected");
        // A new request on the same listener replaces the previous one, so the high-mode request
        // supersedes the normal one just made.
        if (highModePending) {
            setHighMode();
        }
    }

    public void setNormalMode() {
        // Cleared before the permission and connection checks, so a later onConnected stays in
        // normal mode even if this call returns early.
        highModePending = false;
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION)){
            Log.d(TAG, "no location permission");
            return;
        }

        Log.d(TAG, "normal mode");
        validate();
        if (mGoogleClient == null || !mGoogleClient.isConnected()) {
            return;
        }
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(getInterval());
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(getPriority());

        new LocationSettingsRequest.Builder().
                addLocationRequest(mLocationRequest);

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleClient, mLocationRequest, this, Looper.getMainLooper());
    }

    public void setHighMode() {
        highModePending = true;
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION)){
            Log.d(TAG, "no location permission");
            return;
        }

        Log.d(TAG, "high mode");
        validate();
        if (mGoogleClient == null || !mGoogleClient.isConnected()) {
            return;
        }
        LocationRequest mLocationRequest = new LocationRequest();
        // 5000 ms at high accuracy, in place of the subclass's interval and priority.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        new LocationSettingsRequest.Builder().
                addLocationRequest(mLocationRequest);

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleClient, mLocationRequest, this, Looper.getMainLooper());
    }

    /**
     * Callback provided when a location client has disconnected.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Failures are ignored. mGoogleClient stays non-null but unconnected, so validate will not
     * rebuild it and the mode setters skip their requests until forceStart.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Each fix is kept only if better, and is then saved to preferences wrapped in a
     * LocationHolder.
     */
    @Override
    public void onLocationChanged(Location dataBundle) {

        Log.d(TAG, "location " + dataBundle);

        if (isBetterLocation(dataBundle)) {
            Log.d(TAG, "better location");
            lastLocation = dataBundle;
            Prefs2.setClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION, new LocationHolder(lastLocation));
        }
    }

    /**
     * A fix 180000 ms newer beats 120000 ms and wins whatever its accuracy. Take a fix 30 s newer:
     * accuracy 10 m to 150 m gives delta 140, less accurate but within 200, so it wins from the
     * same provider and loses from a different one.
     */
    private boolean isBetterLocation(Location location) {
        if (lastLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - lastLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > LOCATION_TIME_UPDATE;
        boolean isSignificantlyOlder = timeDelta < -LOCATION_TIME_UPDATE;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(lastLocation.getProvider(),
                location.getProvider());

        // Determine location quality using a combination of timeDelta, accuracyDelta, and
        // isFromSameProvider
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Two null providers count as the same.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Asks a connected client for its last known fix and keeps it only if better. If memory is
     * still empty, it falls back to the saved preference.
     */
    public Location getLocation() {

        if (mGoogleClient != null) {
            Log.d(TAG, "location connected " + mGoogleClient.isConnected());

            if (mGoogleClient.isConnected()) {
                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleClient);
                Log.d(TAG, "mLastLocation " + mLastLocation);

                if (mLastLocation != null && isBetterLocation(mLastLocation)) {
                    Log.d(TAG, "device better location");
                    lastLocation = mLastLocation;
                    Prefs2.setClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION, new LocationHolder(lastLocation));
                }
            }
        }

        if (lastLocation == null) {
            Log.d(TAG, "get location from prefs");
            try {
                // Any failure, including a missing stored value, returns null and leaves
                // lastLocation null.
                lastLocation = ((LocationHolder) Prefs2.getClassJson(Prefs2.PEF.EMERGENCY_CALLS_LAST_LOCATION)).getLocation();
            } catch (Throwable ignored) {
                return null;
            }
        }

        return lastLocation;
    }

    /**
     * Reports "GPS" when the GPS provider is enabled in settings, and "Cell" in every other case.
     */
    public String getProvider() {
        LocationManager manager = (LocationManager) AndroidAdapter.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return "GPS";
        }
        return "Cell";
    }

    public boolean isLocationEnabled() {
        Context context = AndroidAdapter.getContext();
        // A missing LOCATION_MODE leaves mode at 0, which equals LOCATION_MODE_OFF, so the result
        // is disabled. Older releases count location as on when any provider is allowed.
        if (Build.VERSION.SDK_INT >= 19) {
            int mode = 0;
            try {
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
            }
            return (mode != Settings.Secure.LOCATION_MODE_OFF);

        } else {
            return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }
}
