package com.oblezo.android.pico.permission;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.oblezo.android.pico.PhApp;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

/**
 * Run-time permissions of the app's features. checkPermission tells whether the feature's permissions are held; when
 * they are not, it asks the user for them on the screen on top and returns false, so the caller stops and the user
 * repeats the action once allowed.
 */
public class PermissionManager {

    public static final int PERMISSION_REQUEST_CODE = 4100;

    private static final PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        return instance;
    }

    /** @return true where the platform asks for permissions at run time (Android 6 and later) */
    public static boolean isPermissionManagerMethodImplemented() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean checkPermission(PermissionManagerType type) {
        if (PermissionWrapper.getInstance().checkPermission(type)) {
            return true;
        }
        Activity activity = PhApp.getCurrentActivity();
        if (activity != null && !activity.isFinishing() && isPermissionManagerMethodImplemented()) {
            ActivityCompat.requestPermissions(activity, permissionsOf(type), PERMISSION_REQUEST_CODE);
        }
        return false;
    }

    private static String[] permissionsOf(PermissionManagerType type) {
        switch (type) {
        case LOCATION:
            return new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        case ACCESS_FINE_LOCATION:
            return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        case CAMERA:
            return new String[] {Manifest.permission.CAMERA};
        case CONTACTS:
            return new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        case MICROPHONE:
            return new String[] {Manifest.permission.RECORD_AUDIO};
        case PHONE:
            return new String[] {Manifest.permission.READ_PHONE_STATE};
        default:
            return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }
}
