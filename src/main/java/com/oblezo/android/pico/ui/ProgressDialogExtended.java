package com.oblezo.android.pico.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog (title, message, spinner), as the web pages show it while loading.
 */
public class ProgressDialogExtended extends ProgressDialog {

    public ProgressDialogExtended(Context context) {
        super(context);
    }
}
