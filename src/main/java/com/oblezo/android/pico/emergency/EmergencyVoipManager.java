/*
 * Tracks device location for emergency calls placed over VoIP and decides when to fall back to a
 * GSM call. Location updates come from BaseLocationUpdater, configured here with an interval and
 * priority from CMS attributes. The expected order is makeEmergencySipCall, which records the
 * number if a location is known, then onStartCall and onEndCall around the call. When onEndCall
 * returns true, makeGSMCall dials over GSM and sets forceGSM, so the next makeEmergencySipCall
 * declines once. getPIDFLO renders the current location as PIDF-LO XML.
 */
package com.oblezo.android.pico.emergency;

import android.location.Location;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.location.BaseLocationUpdater;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class EmergencyVoipManager extends BaseLocationUpdater {

	private final static String TAG = "EmergencyVoipManager";

	private static EmergencyVoipManager instance = null;
	private String emergencyNumber;
	private boolean forceGSM;
	private String gsmNumber;

	private EmergencyVoipManager() {
	}

	public static EmergencyVoipManager getInstance() {

		if (instance == null) {
			instance = new EmergencyVoipManager();
		}

		return instance;
	}

	/**
	 * Nothing is requested while the CMS attribute disables the feature.
	 */
	public void start() {
			
		if (isEnabled()) {
			createLocationRequest();
		}
	}

	@Override
	public boolean isEnabled() {
		return CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_ENABLED);
	}

	@Override
	public long getInterval() {

		// The CMS value is in seconds, so 30 becomes 30000 milliseconds.
		long interval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_INTERVAL);
		Log.d(TAG, "interval: " + interval + " seconds");
		return interval * DateUtils.SECOND_IN_MILLIS;
	}

	@Override
	public int getPriority() {

		int priority = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.EMERGENCY_VOIP_CALL_PRIORITY);

		// CMS codes map as 3 to no power, 2 to low power and 1 to high accuracy. A value of 0, or
		// any other value, maps to balanced power.
		switch (priority) {
		case 3:
			return LocationRequest.PRIORITY_NO_POWER;

		case 2:
			return LocationRequest.PRIORITY_LOW_POWER;

		case 1:
			return LocationRequest.PRIORITY_HIGH_ACCURACY;

		case 0:
		default:
			return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
		}
	}

	public void onStartCall() {
		if (isEmergencyCall()) {
			setHighMode();
		}
	}

	public boolean onEndCall(int reason) {

		boolean requiresGSM = false;

		if (isEmergencyCall()) {

			// Moves the number to gsmNumber so makeGSMCall can redial it. Clearing emergencyNumber
			// ends the emergency state for later calls.
			gsmNumber = emergencyNumber;
			emergencyNumber = null;			
			setNormalMode();

			// Only reasons 4, 5 and 6 return false. Any other reason for an emergency call returns
			// true, and a non-emergency call always returns false.
			switch (reason) {

			case 4:
			case 5:
			case 6:
				// these end reasons need no GSM fallback
				break;

			default:
				Log.d(TAG, "Emeregency voip call failed");
				requiresGSM = true;
			}
		}

		return requiresGSM;
	}

	/**
	 * Returns an empty string when there is no location. Otherwise it returns a single-point
	 * document with position as "latitude longitude" in WGS84 degrees and the location provider as
	 * the method.
	 */
	public String getPIDFLO() {

		Location location = getLocation();

		if (location == null) {

			Log.d(TAG, "no location!");
			return "";

		} else {

			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" xmlns:gp=\"urn:ietf:params:xml:ns:pidf:geopriv10\" xmlns:cl=\"urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr\" xmlns:gml=\"http://www.opengis.net/gml\" entity=\"pres:point2d@example.com\"> ");
			sb.append("<tuple id=\"point2d\"> ");
			sb.append("<status> ");
			sb.append("<gp:geopriv> ");
			sb.append("<gp:location-info> ");
			sb.append("<gml:Point srsName=\"urn:ogc:def:crs:EPSG::4326\"> ");
			sb.append("<gml:pos>");
			sb.append(location.getLatitude());
			sb.append(" ");
			sb.append(location.getLongitude());
			sb.append("</gml:pos> ");
			sb.append("</gml:Point> ");
			sb.append("</gp:location-info> ");
			sb.append("<gp:usage-rules/> ");
			sb.append("<gp:method>");
			sb.append(getProvider());
			sb.append("</gp:method> ");
			sb.append("</gp:geopriv> ");
			sb.append("</status> ");
			sb.append("</tuple> ");
			sb.append("</presence>");

			return sb.toString();
		}
	}

	public boolean makeEmergencySipCall(String number) {

		if (!isEnabled()) {
			Log.d(TAG, "not enable");
			return false;
		}

		// forceGSM is consumed here, so only the one call right after makeGSMCall is refused.
		if (forceGSM) {
			Log.d(TAG, "force GSM");
			forceGSM = false;
			return false;
		}

		boolean makeCall = true;

		// A disabled location service is only logged. What blocks the call is the absence of a
		// known location.
		if (!isLocationEnabled()) {
			Log.d(TAG, "location service not enable");
		}

		if (getLocation() == null) {
			Log.d(TAG, "location is null");
			makeCall = false;
		}

		if (makeCall) {
			emergencyNumber = number;
			Log.d(TAG, "makeEmergencySipCall " + number);
		}

		return makeCall;
	}

	public boolean isEmergencyCall() {

		boolean emergency = emergencyNumber != null;
		Log.d(TAG, "isEmergencyCall " + emergency);
		return emergency;
	}

	public void makeGSMCall() {
		Log.d(TAG, "GSM call: " + gsmNumber);
		// Sets forceGSM before dialing so that if the dial comes back through makeEmergencySipCall
		// it goes out as GSM rather than VoIP. gsmNumber is cleared afterwards.
		forceGSM = true;
		PicoUtils.dialGsmNumber(AndroidAdapter.getContext(), gsmNumber);
		gsmNumber = null;
	}
}
