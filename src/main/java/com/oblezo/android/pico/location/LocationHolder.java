package com.oblezo.android.pico.location;

import android.location.Location;

/**
 * A location fix in a form the settings store keeps as JSON (the fields of the fix that a later
 * emergency call reports).
 */
public class LocationHolder {

    private String provider;
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private long time;

    public LocationHolder(Location location) {
        this.provider = location.getProvider();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        this.time = location.getTime();
    }

    public Location getLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
}
