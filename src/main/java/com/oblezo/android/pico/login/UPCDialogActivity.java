/*
 * Shows one notice for the login result passed in the "LOGIN_RESULT" extra and closes the app once
 * the notice is acknowledged. onCreate picks the message from the result. The single OK button
 * first opens the update link when the result is an update and UpdateManager holds a link, then
 * calls LogoutManager.closeApplication(true, false) and finishes.
 */
package com.oblezo.android.pico.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * The notice that ends a login without the main tabs (extra "LOGIN_RESULT", a UPCLoginActivity.LoginResult):
 * an update to fetch (a critical one closes the app), a deleted device or a deactivated service (the app closes).
 */
public class UPCDialogActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // A missing extra gives null here, which matches none of the branches below, so the
        // service-deactivated message is shown.
        final UPCLoginActivity.LoginResult result = (UPCLoginActivity.LoginResult) getIntent().getSerializableExtra("LOGIN_RESULT");
        final boolean update = result == UPCLoginActivity.LoginResult.UPDATE_VERSION
                || result == UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION;
        int message;
        if (result == UPCLoginActivity.LoginResult.UPDATE_VERSION) {
            message = R.string.login_result_update_msg;
        } else if (result == UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION) {
            message = R.string.login_result_critical_update_msg;
        } else if (result == UPCLoginActivity.LoginResult.DEVICE_DELETED) {
            message = R.string.login_result_device_deleted_msg;
        } else {
            message = R.string.login_result_service_deactivated_msg;
        }
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (update && UpdateManager.getInstance().getUpdateVersionLink() != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateManager.getInstance().getUpdateVersionLink())));
                }
                // Every OK ends the app, after either kind of update as well. The state is
                // recorded as CLOSED and the screens are finished, but killProcess is false, so
                // the process is not killed here; finish() then ends this screen too.
                LogoutManager.closeApplication(true, false);
                finish();
            }
        };
        // The button label uses the update wording for both update results and the plain OK for
        // every other result.
        GUIUtils.createAlertDialog(this, getString(R.string.desktop_name), getString(message), null, null, ok,
                getString(update ? R.string.popup_update_ok : R.string.upc_ok), getPopUpIcon());
    }
}
