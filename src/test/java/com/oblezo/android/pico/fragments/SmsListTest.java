/*
 * Checks that tapping a message in the SMS tab opens its conversation in SmsComposeActivity. Three
 * messages are stored in SmsTable first, two of them from one number. The tab is hosted in a bare
 * FragmentActivity, and the conversation is built from the intent the tap starts.
 */
package com.oblezo.android.pico.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SMS tab (shown by configurations without chat): a message tapped opens its conversation, the messages with
 * that number only, oldest first.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsListTest {

    @Test
    public void aTappedMessageOpensItsConversation() {
        // The entries differ in number, time and text. The two from 0521234567 are at times 1000
        // and 3000.
        SmsTable.getInstance().addSms(new SmsEntry("0521234567", 1000, false, false, "first"));
        SmsTable.getInstance().addSms(new SmsEntry("035550000", 2000, false, false, "other"));
        SmsTable.getInstance().addSms(new SmsEntry("0521234567", 3000, true, false, "second"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SmsFragment tab = new SmsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        ListView list = (ListView) tab.getView().findViewById(R.id.sms_lv);
        // The tab lists every message, one row each, not one row per conversation.
        assertEquals(3, list.getAdapter().getCount());

        // The conversation below holds two messages, so the tapped row 0 is a message from
        // 0521234567.
        list.getAdapter().getView(0, null, list).performClick();
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        SmsComposeActivity compose = Robolectric.buildActivity(SmsComposeActivity.class, conversation).setup().get();
        ListView messages = (ListView) compose.findViewById(R.id.sms_messages_lv);
        assertEquals(2, messages.getAdapter().getCount());
        // "first" has the earlier time, 1000, so it is at the top of the conversation.
        TextView oldest = (TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.conversation_row_message_tv);
        assertEquals("first", oldest.getText().toString());
    }
}
