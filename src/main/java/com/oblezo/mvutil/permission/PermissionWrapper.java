package com.oblezo.mvutil.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Tells whether the app holds the runtime permissions of a PermissionManagerType. The app hands it its
 * context once at start-up (init).
 */
public class PermissionWrapper {

	private static final PermissionWrapper instance = new PermissionWrapper();

	private Context context;

	public static PermissionWrapper getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	/** @return true when every permission of the type is granted (for LOCATION: coarse or fine) */
	public boolean checkPermission(PermissionManagerType type) {
		switch (type) {
		case LOCATION:
			return granted(Manifest.permission.ACCESS_COARSE_LOCATION) || granted(Manifest.permission.ACCESS_FINE_LOCATION);
		case ACCESS_FINE_LOCATION:
			return granted(Manifest.permission.ACCESS_FINE_LOCATION);
		case CAMERA:
			return granted(Manifest.permission.CAMERA);
		case CONTACTS:
			return granted(Manifest.permission.READ_CONTACTS) && granted(Manifest.permission.WRITE_CONTACTS);
		case MICROPHONE:
			return granted(Manifest.permission.RECORD_AUDIO);
		case PHONE:
			return granted(Manifest.permission.READ_PHONE_STATE);
		case STORAGE:
			return granted(Manifest.permission.READ_EXTERNAL_STORAGE) && granted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		default:
			return false;
		}
	}

	private boolean granted(String permission) {
		return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
