/*
 * Registers SMSRetrieverManager's broadcast receiver on a started login activity, then sends
 * retrieval broadcasts one at a time. It watches the setLayout callback to see which broadcasts
 * fill the code field and report it. A timeout status and a message without the code prefix must
 * not reach the callback. A successful message with a code must fill the field and call it once.
 * After the receiver is removed, no further broadcast may count.
 */
package com.oblezo.android.pico.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.oblezo.android.pico.login.BaseLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The validation SMS of the phone-number login: the code in the message the retriever hands over fills the
 * code field and submits it; a failed retrieval or a message without the pattern leaves the field alone.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSRetrieverManagerTest {

    /**
     * Builds the broadcast the retriever sends. The retrieval status and the message text travel
     * as extras, which the receiver under test reads.
     */
    private static Intent sms(int status, String message) {
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
    }

    @Test
    public void codeFromTheSmsFillsTheFieldAndIsSubmitted() {
        Activity activity = Robolectric.buildActivity(BaseLoginActivity.class).setup().get();
        // Play services sends the retrieved SMS holding this permission
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        EditText code = new EditText(activity);
        // Collects each text the callback reports, so its size tells how many broadcasts got
        // through to submission.
        final List<String> submitted = new ArrayList<String>();
        SMSRetrieverManager.setLayout(code, new SMSRetrieverManager.SMSRetrieverManagerCallBack() {
            @Override
            public void onSMS(EditText editText) {
                submitted.add(editText.getText().toString());
            }
        });
        SMSRetrieverManager.addSmsBroadcastReceiver(activity);

        // Neither broadcast is expected to reach the callback: the first carries a code but a
        // timeout status, the second has a success status but no code prefix.
        activity.sendBroadcast(sms(CommonStatusCodes.TIMEOUT, "Your code: 9999."));
        activity.sendBroadcast(sms(CommonStatusCodes.SUCCESS, "Hello, no code here"));
        // Broadcasts are delivered on the main looper, so it is run before anything is counted.
        ShadowLooper.idleMainLooper();
        assertEquals(0, submitted.size());

        // Only the digits after the "Your code: " prefix are expected in the field, so "4821"
        // without the full stop, the thanks or the second line.
        activity.sendBroadcast(sms(CommonStatusCodes.SUCCESS, "Welcome. Your code: 4821. Thanks\nFA+9qCX9VSu"));
        ShadowLooper.idleMainLooper();
        assertEquals("4821", code.getText().toString());
        assertEquals(1, submitted.size());

        // Once removed, the receiver must not react, so a valid code sent now leaves the count at
        // one.
        SMSRetrieverManager.removeSmsBroadcastReceiver(activity);
        activity.sendBroadcast(sms(CommonStatusCodes.SUCCESS, "Your code: 1111"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, submitted.size());
        // findCode with a null message must yield null rather than throw.
        assertNull(SMSRetrieverManager.findCode(new String[]{"Your code: "}, null));
    }
}
