/*
 * setUp signs up a user on a local CMMS server. Each test then opens the compose screen for the
 * given numbers and presses send. The first waits until the server records the SMS and SmsTable
 * marks it sent, checks the conversation row, and deletes the message from its long-press menu.
 * The second sends with no number, then with blank text, and expects nothing stored or sent.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * An SMS written to a number is sent through the (stand-in) CMMS server and kept with its status;
 * the conversation shows it, and it can be deleted. No number or no text sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsComposeActivityTest {

    private final CmmsServer server = new CmmsServer();

    @Before
    public void setUp() throws Exception {
        // start(1) returns the URLs that CmmsApi is initialised with. The sign-up uses the PIN the
        // server issued for the number validated just before, so the tests run as the server's
        // user1.
        String[] urls = server.start(1);
        CmmsApi.init(RuntimeEnvironment.getApplication(), urls, "client", "en_US", 1, 1, 34, "vendor", "model", "udid", true,
                "1", true, "dev");
        CmmsApi.validateMobileNumber("+15550001", "a@example.org", "US", "en", false, "Android", "dev", "model", "en");
        CmmsApi.signup(server.pinFor("+15550001"));
    }

    @After
    public void tearDown() {
        server.stopAll();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 passes of 20 ms, about 10 s, idling the main looper each time; the final
        // assertion fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static SmsComposeActivity compose(String... numbers) {
        // The numbers go in as the LIST extra; with no arguments it is an empty list.
        Intent intent = new Intent().putStringArrayListExtra(SmsComposeActivity.LIST, new ArrayList<String>(Arrays.asList(numbers)));
        return Robolectric.buildActivity(SmsComposeActivity.class, intent).setup().get();
    }

    @Test
    public void anSmsIsSentKeptShownAndDeleted() throws Exception {
        SmsComposeActivity activity = compose("0521234567");
        ((EditText) activity.findViewById(R.id.sms_message_et)).setText("hello");
        activity.findViewById(R.id.sms_send_btn).performClick();

        // The server keeps each sent SMS as number:text.
        await(() -> server.users.get("user1").sentSms.contains("0521234567:hello")
                && SmsTable.getInstance().getSMSs().get(0).status == SmsTable.SmsStatus.sent);
        List<SmsEntry> stored = SmsTable.getInstance().getSMSs();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).outgoing);
        // Lets posted main-thread work run before the conversation list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView conversation = (ListView) activity.findViewById(R.id.sms_messages_lv);
        assertEquals(1, conversation.getAdapter().getCount());
        android.view.View bubble = conversation.getAdapter().getView(0, null, conversation);
        assertEquals("hello", ((TextView) bubble.findViewById(R.id.conversation_row_message_tv)).getText().toString());
        assertEquals(activity.getString(R.string.sms_status_sent),
                ((TextView) bubble.findViewById(R.id.conversation_row_status)).getText().toString());

        // The long press opens a menu dialog whose item at index 1 deletes the message from
        // SmsTable.
        bubble.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1);
        assertTrue(SmsTable.getInstance().getSMSs().isEmpty());
    }

    @Test
    public void withoutANumberOrATextNothingIsSent() {
        SmsComposeActivity activity = compose();
        ((EditText) activity.findViewById(R.id.sms_message_et)).setText("hello");
        // The first send has text but no number.
        activity.findViewById(R.id.sms_send_btn).performClick();
        ((EditText) activity.findViewById(R.id.sms_to_et)).setText("0521234567");
        ((EditText) activity.findViewById(R.id.sms_message_et)).setText("  ");
        // The second send has a number but only spaces as text, which counts as no text.
        activity.findViewById(R.id.sms_send_btn).performClick();

        assertTrue(SmsTable.getInstance().getSMSs().isEmpty());
        assertTrue(server.users.get("user1").sentSms.isEmpty());
    }
}
