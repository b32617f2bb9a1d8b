/*
 * Shows one of two notices through the inherited startTC screen, and its buttons and cancel report
 * back through answer. answer sets RESULT_OK with a boolean extra, so the caller tells accept from
 * decline by that boolean, not by the result code.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseLoginActivity;

/**
 * The GVT notices, started for a result (extra "gvt_dialog_type"): the terms to accept (GVT_T_AND_C) or the
 * note that a user is made at the operator's portal (GVT_NO_USER). The answer goes back as "gvt_dialog_result".
 */
public class GVTDialogActivity extends BaseLoginActivity {

    public enum GVTDialogType { GVT_NO_USER, GVT_T_AND_C }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown type falls to the else branch and shows the no-user note.
        GVTDialogType type = (GVTDialogType) getIntent().getSerializableExtra("gvt_dialog_type");
        // Cancelling the progress dialog counts as a decline in both notices.
        CancleProgressDialog cancel = new CancleProgressDialog() {
            @Override
            public void onCancle() {
                answer(false);
            }
        };
        if (type == GVTDialogType.GVT_T_AND_C) {
            startTC(null, getString(R.string.url_fulltc), getString(R.string.login_tc_decline), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(false);
                }
            }, getString(R.string.login_tc_accept), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(true);
                }
            }, null, null, cancel, true, null, false);
        } else {
            // The no-user note has a single OK button that answers true, so only cancelling
            // answers false.
            startTC(null, getString(R.string.gvt_no_user_msg), null, null, getString(R.string.upc_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(true);
                }
            }, null, null, cancel, false, null, false);
        }
    }

    private void answer(boolean result) {
        // RESULT_OK is set for declines too; only the extra carries the answer.
        setResult(RESULT_OK, new Intent().putExtra("gvt_dialog_result", result));
        finish();
    }
}
