package com.oblezo.android.pico.genericlogin;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

/**
 * How the user logs in: the branding, set by the resource login_branding_type, decides the login screen the app
 * starts with; the login method tells how the current session was logged in.
 */
public class LoginClassification {

    public enum LoginMethod {
        PICO_LOGIN, SILENT_LOGIN, UPC_LOGIN, OFFLINE_LOGIN
    }

    /** Each branding with the class name of its first login screen. */
    public enum LoginBrandingType {
        GENERIC("com.oblezo.android.pico.genericlogin.GenericLoginActivity"),
        UPC("com.oblezo.android.pico.login.UPCLoginActivity"),
        PALTEL("com.oblezo.android.pico.paltel.CMMSLoginActivity"),
        GVT("com.oblezo.android.pico.genericlogin.gvt.GVTTutorialActivity"),
        PEERLESS("com.oblezo.android.pico.peerless.PeerlessLoginActivity"),
        PELEPHONE("com.oblezo.android.pico.pelephone.PelephoneLoginActivity"),
        BEZEQ("com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity");

        private final String loginActivity;

        LoginBrandingType(String loginActivity) {
            this.loginActivity = loginActivity;
        }

        public String getLoginActivity() {
            return loginActivity;
        }
    }

    public static LoginBrandingType getLoginBrandingType() {
        return LoginBrandingType.valueOf(AndroidAdapter.getContext().getString(R.string.login_branding_type));
    }
}
