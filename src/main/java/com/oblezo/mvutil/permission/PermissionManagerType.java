package com.oblezo.mvutil.permission;

/**
 * The groups of runtime permissions that the app asks about.
 */
public enum PermissionManagerType {
	LOCATION, ACCESS_FINE_LOCATION, CAMERA, CONTACTS, MICROPHONE, PHONE, STORAGE
}
