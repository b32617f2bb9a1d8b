package com.oblezo.android.pico.location;

/**
 * Thrown when the location service (Google Play location) is not part of this build.
 */
public class LocationServiceNotIncludeException extends RuntimeException {

    public LocationServiceNotIncludeException(String message) {
        super(message);
    }
}
