/*
 * Shows the tutorial message in an alert over the splash layout, and closes the whole screen once
 * its OK button is tapped.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.Bundle;

import com.oblezo.mvutil.ui.GUIUtils;

/**
 * The "Pelephone in" tutorial, shown once per app version (ErrorHandler.showPelephoneInMessage).
 */
public class PelephonePopupActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // The app's name is the title and the tutorial text the message, both read from the
        // resources.
        GUIUtils.createAlertDialog(this, getString(R.string.desktop_name), getString(R.string.pelephone_in_tutorial_msg),
                null, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishing after the dismiss keeps the bare splash layout from staying on
                        // screen once the alert is gone.
                        finish();
                    }
                }, getString(R.string.upc_ok), getPopUpIcon());
    }
}
