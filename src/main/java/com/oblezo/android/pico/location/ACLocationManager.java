/*
 * Wraps Google Play services location access in a process-wide singleton. buildGoogleApiClient
 * must run first: it stores the timing settings and callback and connects the client. onConnected
 * then either accepts a recent enough last location or requests high-accuracy updates.
 * onLocationChanged stores the first fix, informs the callback and removes the updates.
 * getMccExternal blocks while a worker thread waits for that fix, reverse-geocodes it and maps the
 * country to a mobile country code. The static methods keep a separate location read through
 * FusedLocationProviderClient.
 */
package com.oblezo.android.pico.location;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ACLocationManager implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,LocationListener {

	private static final String TAG = "ACLocationManager";
	/**
	 * Created lazily by getInstance without locking, and setInstance can replace it.
	 */
	private static 	ACLocationManager instance = null;
	
	public  GoogleApiClient mGoogleApiClient;
	private Location        mLastLocation;
	public  LocationRequest mLocationRequest;
	private ACLocationManagerWrapper.LocationUpdatedCallback  callback;
	/**
	 * Maximum age of an accepted fix in milliseconds, one hour by default (1000 * 60 * 60 =
	 * 3,600,000). The next two fields set the sleep step and the retry count of the wait in
	 * getMccExternal. buildGoogleApiClient overwrites all three.
	 */
	private int 				validLocationTime =  1000 * 60 * 60;
	private int                 locationWaitIntervalTime = 500;
	private int                 locationWaitRetryNumber = 20;
	private Object              waitObject = new Object();
	/**
	 * Result of the latest getMccExternal call, also returned by getMccInternal: an MCC,
	 * NO_COUNTRY_FOUND or null.
	 */
	private String			    lastMcc = null;
	private Context 		    context;
	/**
	 * Static and separate from mLastLocation, and set only by updateLastKnownLocation.
	 */
	private static Location  lastKnownLocation;

	private ACLocationManager(){
		Log.d(TAG, "Constructor");
	}
	
	public static ACLocationManager getInstance(){
		if (instance == null){
			instance = new ACLocationManager();
		}
		
		return instance;
	}
	
	public static void setInstance(ACLocationManager instance){
		ACLocationManager.instance = instance;
	}
	
	/////
	//GoogleAPIClient
	/////
	public synchronized boolean isInitialized(){
		return (mGoogleApiClient != null);
	}
	
	public synchronized boolean buildGoogleApiClient(Context context,
		int validLocationTimeValue, int locationWaitIntervalTimeValue, int locationWaitRetryNumberValue, ACLocationManagerWrapper.LocationUpdatedCallback callbackValue) {
		
		Log.d(TAG, "Building google API client");  
		this.context = context;
		this.callback = callbackValue;
		this.validLocationTime = validLocationTimeValue;
		this.locationWaitIntervalTime = locationWaitIntervalTimeValue;
		this.locationWaitRetryNumber = locationWaitRetryNumberValue;
		
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(5000); // 5 seconds
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(1000); // 1 second, in milliseconds

		
		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		
		if(mGoogleApiClient != null) {
			// The result arrives later through onConnected or onConnectionFailed.
			mGoogleApiClient.connect();
			return true;
		} else {
			return false;
		}
		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		Log.d(TAG, "onConnectionFailed");
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		Log.d(TAG, "onConnectionSuspended");
	}

	/**
	 * With permission, the client's last location is read, and updates are requested if there is
	 * none. Otherwise the held location is checked for age. A fresh one triggers the wrapper's
	 * updateLocationCheck, while a stale or missing one is cleared, with updates requested only
	 * when permission is granted.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		boolean locPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION);
		Log.d(TAG, "onConnected");

	
		if (locPermission) {
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}
		
		if (mLastLocation == null && locPermission) {
			LocationServices.FusedLocationApi.requestLocationUpdates(getInstance().mGoogleApiClient, getInstance().mLocationRequest,getInstance());
		} else {
			if (lastLocationIsValid()) {
				Log.d(TAG, " latitude = "+ String.valueOf(mLastLocation.getLatitude()));
				Log.d(TAG, "mLastLocation longitude= "+ String.valueOf(mLastLocation.getLongitude()));
				Log.d(TAG, "last location was received in last minute, this should be OK");
				ACLocationManagerWrapper.getInstance().updateLocationCheck();
			} else {
				Log.d(TAG, "last location was not received in last minute, request location updated");
				mLastLocation = null;
				if (locPermission) {
					 LocationServices.FusedLocationApi.requestLocationUpdates(getInstance().mGoogleApiClient, getInstance().mLocationRequest,getInstance());
				}
			}
		}
	}

	/**
	 * Valid while now is at most the fix time plus validLocationTime. With the one-hour default, a
	 * fix taken at T is accepted up to T + 3,600,000 ms and rejected a millisecond later.
	 */
	public boolean lastLocationIsValid() {
		if (mLastLocation == null)
			return false;
		
		long lastLocationTime = mLastLocation.getTime();
		
		long currentTime = System.currentTimeMillis();
		
		long newTime = lastLocationTime + validLocationTime;
		
		Log.d(TAG, "currentTime = "+ currentTime); 
		Log.d(TAG, "newtime = "+ newTime);
		
		if(currentTime <= newTime){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns true whenever the client is connected, even when handler is null or permission is
	 * missing and no request is made. Permission is checked at call time, and the request runs on
	 * the handler's thread.
	 */
	public boolean startLocationUpdates(Handler handler) {
		final boolean locPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION);
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Log.d(TAG, "startLocationUpdates: requestLocationUpdates = ");
			  
			if (handler != null) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (locPermission) {
							LocationServices.FusedLocationApi.requestLocationUpdates(getInstance().mGoogleApiClient, getInstance().mLocationRequest,getInstance());
						}
					}
				});
			}
			
			return true;
		} else {
			Log.d(TAG, "startLocationUpdates: mGoogleApiClient  = null or not connected");
			return false;
		}
	 }
	 
	 private void stopLocationUpdates() {
		 LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	 }

	@Override
	public void onLocationChanged(Location location) {
		// Takes the first fix after a request; the updates are removed below, so a newer fix needs
		// a new request.
		mLastLocation = location;
		Log.d(TAG, "onLocationChanged latitude = "+ String.valueOf(mLastLocation.getLatitude()));
		Log.d(TAG, "onLocationChanged longitude= "+ String.valueOf(mLastLocation.getLongitude()));
		if (callback != null) {
			callback.locationUpdated();
		}
		stopLocationUpdates();
		
	}
	
	private interface IMccCallBack {
		public void mccResult(String mcc);
	}
	 
	public String getMccInternal() {
		return lastMcc;
	}
   
	/**
	 * Blocks until the worker reports a result. With no location yet, the worker sleeps
	 * locationWaitIntervalTime per round and gives up once the counter passes
	 * locationWaitRetryNumber. With 500 ms and 20, that is 21 sleeps, about 10.5 s, before the
	 * result is null.
	 */
	public String getMccExternal() {
		IMccCallBack cb = 
				new IMccCallBack() {
					
					@Override
					public void mccResult(String mcc) {
						Log.d(TAG, "mccResult : " + mcc);
						// Stored before notify, so the waiting caller reads it once wait returns.
						lastMcc = mcc;	
						synchronized(waitObject){
							waitObject.notify();
						}
					}
				};
				
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mLastLocation == null) {
					Log.d(TAG, "getmcc internal last location is null, start waiting");
					int counter = 0;
					//make sure we have location
					while (mLastLocation == null) {
						Log.d(TAG, "getmcc internal last location is null, still waiting");
						   counter++;
						   try {
							Thread.sleep(locationWaitIntervalTime);
						} catch (InterruptedException e) {
						}

						if (counter > locationWaitRetryNumber) {
							break;
						}
					}
					
					if (mLastLocation == null) {
						Log.d(TAG, "getmcc internal last location is null");
						cb.mccResult(null);
						return;
					} else {
						Log.d(TAG, "getmcc internal last location is not null");
					}
				}
				
				Geocoder gcd = new Geocoder(context, Locale.getDefault());
				
				List<Address> addresses;
				try {
					addresses = gcd.getFromLocation(mLastLocation.getLatitude(), mLastLocation. getLongitude(), 1);
				    if (addresses != null && addresses.size() > 0) {
				    	Address ad1 = addresses.get(0);
				    	String countryCode = ad1.getCountryCode();
				    	Log.d(TAG, "Country" + " = "	+ ad1.getCountryName());
						Log.d(TAG, "Country code" + " = " + countryCode);
						
						String mcc = MccTable.countryCodeForCC(countryCode);
						
						Log.d(TAG, "mcc from country = " + mcc);
						
						// A country that MccTable cannot map, or no address at all, gives
						// NO_COUNTRY_FOUND, and an IOException from the geocoder gives null.
						if (mcc != null && mcc.length() != 0) {
					    	cb.mccResult(mcc);
						} else {
							cb.mccResult("NO_COUNTRY_FOUND");	
						}
				    }
				    else {
				    	cb.mccResult("NO_COUNTRY_FOUND");
				    	Log.d(TAG, "No country found!");
				    }	
				} catch (IOException e) {
					Log.e(TAG, "oops: " + e.getMessage());
					cb.mccResult(null);
				}								
			}
		});
		//wait for mccResult notification (started under the lock, so that the notification can't come first).
		synchronized(waitObject){
			t.start();
			 try {
				// wait releases the lock so the worker's synchronized notify can proceed. If
				// interrupted, the caller gets whatever lastMcc holds.
				waitObject.wait();
			} catch (InterruptedException e) {
			}
		}
		
		return lastMcc;
	}
	

	public static boolean isLocationEnabled() {
		boolean locationPerm =  PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION);
		
		if (!locationPerm) {
			Log.d(TAG, "no location permission");
			return false;
		}
		// From API 19, the LOCATION_MODE setting decides, and a missing setting counts as off.
		// Older versions count location as on when the GPS or network provider is enabled.
		if (Build.VERSION.SDK_INT >= 19) {
			int locationMode = 0;
			try {
			    locationMode = Settings.Secure.getInt(AndroidAdapter.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
			    Log.d(TAG, "locationMode: " + locationMode);

			} catch (Settings.SettingNotFoundException e) {
			    Log.d(TAG, "oops: " + e.getMessage());
			    return false;
			}

			return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		} else {
	       LocationManager locationProviders = (LocationManager)AndroidAdapter.getContext().getSystemService(Context.LOCATION_SERVICE);
	       if(locationProviders == null) {
	    	   return false;
	       }
		   return (locationProviders.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationProviders.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		}
	}

    /**
     * Needs fine location permission. The read is asynchronous, and a null result keeps the stored
     * location.
     */
    public static void updateLastKnownLocation(Activity activity) {
	    boolean locationPerm = PermissionManager.getInstance().checkPermission(PermissionManagerType.ACCESS_FINE_LOCATION);
	    if (locationPerm) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            fusedLocationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    Log.d(TAG, "location: " + location);
                    if (location != null) {
                        lastKnownLocation = location;
                    }
                }
            });
        }
    }

    public static Location getLastKnownLocation() {
	    return lastKnownLocation;
    }

    /**
     * Until the next successful update, getLastKnownLocation returns null.
     */
    public static void resetLastLocation() {
	    lastKnownLocation = null;
    }
}
