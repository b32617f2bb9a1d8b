package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.oblezo.android.infra.LockManager;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Locale;

/**
 * Base of the app's screens: an action bar, a main-thread handler, a progress dialog and the helpers the screens
 * share (pop-up icons, right-to-left checks, the in-call wake lock).
 */
public class BaseToolbarActivity extends AppCompatActivity {

    /** Intent extra: the chat partner's JID. */
    public static final String JID = "JID";

    public Handler handler;

    /** Set by a call screen that must close while the screen is off: it finishes once resumed. */
    public boolean executeFinish = false;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        if (!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Called from a worker thread with a chat request's result: a failed request shows the message. */
    public void showXmppError(boolean result, final int messageId) {
        if (!result) {
            handler.post(new Runnable() {
                public void run() {
                    GUIUtils.createToast(BaseToolbarActivity.this, getString(messageId));
                }
            });
        }
    }

    public static int getPopUpIcon() {
        return android.R.drawable.ic_dialog_info;
    }

    public int getPopUpErrorIcon() {
        return android.R.drawable.ic_dialog_alert;
    }

    /** @return true when the current locale is written right to left */
    public static boolean checkIfRTLView() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** Devices before Android 4.2 lay out right-to-left text without mirroring the views. */
    public boolean isRTLProblematicDevice() {
        return checkIfRTLView() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** The layout to inflate for a row; right-to-left variants come from the resources' ldrtl folders. */
    public static int getCorrectLayout(int layoutId) {
        return layoutId;
    }

    public static void acquireActiveCallLock() {
        LockManager.acquireActiveCallLock();
    }

    public static void releaseActiveCallLock() {
        LockManager.releaseActiveCallLock();
    }
}
