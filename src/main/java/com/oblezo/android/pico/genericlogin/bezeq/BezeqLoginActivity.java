package com.oblezo.android.pico.genericlogin.bezeq;

import com.oblezo.android.pico.genericlogin.GenericLoginActivity;

/**
 * The login of the Bezeq branding: the CMS user and password login; LoginCMSResult names the update notices the
 * login result may carry.
 */
public class BezeqLoginActivity extends GenericLoginActivity {

    public enum LoginCMSResult {
        UPDATE_VERSION, CRITICAL_UPDATE_VERSION
    }
}
