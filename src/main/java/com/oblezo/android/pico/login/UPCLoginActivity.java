package com.oblezo.android.pico.login;

import com.oblezo.android.pico.genericlogin.GenericLoginActivity;

/**
 * The user and password login of the UPC branding (the CMS login of GenericLoginActivity); LoginResult names the
 * outcomes that end a login with a notice instead of the main tabs.
 */
public class UPCLoginActivity extends GenericLoginActivity {

    public enum LoginResult {
        UPDATE_VERSION, CRITICAL_UPDATE_VERSION, DEVICE_DELETED, SERVICE_DEACTIVATED
    }
}
