/*
 * Resolves the intent's id through VocaContactsResultActivity.contact and closes at once when that
 * gives nothing; otherwise the call button starts a call to the number shown and closes the
 * screen, and the cancel button only closes it.
 */
package com.oblezo.android.pico.voca;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

/**
 * Shows the one contact that voice dialing recognized (extra "CONTACT_ID") with its number, and
 * calls it.
 */
public class DirectYourCallActivity extends BaseToolbarActivity {

    private static final String TAG = "DirectYourCallActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voca_direct_call);
        // contact() gives null for a missing or non-numeric id, an unknown contact, or one without
        // phones.
        final NativeContactObject contact = VocaContactsResultActivity.contact(getIntent().getStringExtra("CONTACT_ID"));
        if (contact == null) {
            Log.d(TAG, "no contact to call");
            finish();
            // Returning keeps the views from being filled for a screen that is closing.
            return;
        }
        // Only contacts with phones get here; the first one is both shown and called.
        final String number = contact.getPhones().get(0).getNumber();
        ((TextView) findViewById(R.id.voca_direct_call_name)).setText(contact.getDisplayName());
        ((TextView) findViewById(R.id.voca_direct_call_number)).setText(number);
        findViewById(R.id.voca_direct_call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PicoUtils.startCalling(DirectYourCallActivity.this, number);
                finish();
            }
        });
        findViewById(R.id.voca_direct_call_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
