/*
 * Checks the dial pad fragment, which is hosted in a bare FragmentActivity, against one synced
 * contact. Key presses are simulated with performClick, and the results are read from the
 * fragment's views. Contact matching finishes asynchronously, so the await helper keeps running
 * the main looper until the expected views change. A call made with an empty number is checked
 * against a call put into CallsTable.
 */
package com.oblezo.android.pico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The dial pad: digits typed on its keys find the synced contact by number or by the name spelt on
 * the keypad, shown in the header; with no number the call key brings back the last number called.
 */
@RunWith(RobolectricTestRunner.class)
public class DialPadFragmentTest {

    private View pad;

    @Before
    public void setUp() {
        NativeContactObject dana = new NativeContactObject();
        dana.setDisplayName("Dana Levi");
        dana.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, "0521234567"));
        // The contact is stored before the fragment is created, so its first search can already
        // find it.
        SyncContactsTable.getInstance().setNewContact(dana, 1);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DialPadFragment fragment = new DialPadFragment();
        // commitNow attaches the fragment at once, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        pad = fragment.getView();
    }

    /**
     * Maps each digit character to its key by position: '7' - '0' is 7, which picks dialpad_key_7.
     * Only the characters 0 to 9 are valid input.
     */
    private void press(String keys) {
        int[] ids = {R.id.dialpad_key_0, R.id.dialpad_key_1, R.id.dialpad_key_2, R.id.dialpad_key_3, R.id.dialpad_key_4,
                R.id.dialpad_key_5, R.id.dialpad_key_6, R.id.dialpad_key_7, R.id.dialpad_key_8, R.id.dialpad_key_9};
        for (char key : keys.toCharArray()) {
            pad.findViewById(ids[key - '0']).performClick();
        }
    }

    /**
     * Runs the main looper and sleeps 20 ms between checks, for at most 500 rounds, which is about
     * ten seconds. The final assertion fails the test if the condition never held.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private String text(int id) {
        return ((TextView) pad.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return pad.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void digitsFindTheContactByNumberAndByName() throws Exception {
        // "1234" matches the contact because it occurs inside the number 0521234567.
        press("1234");
        assertEquals("1234", text(R.id.dialpad_number_et));
        await(() -> shown(R.id.smart_dialer_layout));
        assertEquals("Dana Levi", text(R.id.smartdialer_contact_name_tv));
        assertEquals("0521234567", text(R.id.smartdialer_contact_phone_start_tv));
        assertEquals("1", text(R.id.smartdialer_contact_count_tv));

        // A long press on delete clears the whole number, so the match disappears.
        pad.findViewById(R.id.dialpad_delete).performLongClick();
        await(() -> !shown(R.id.smart_dialer_layout));
        // On the phone keypad "3262" spells the name's first word: D is on 3, A on 2, N on 6 and A
        // on 2 again.
        press("3262");
        await(() -> shown(R.id.smart_dialer_layout));
        // Tapping the match replaces the typed digits with the contact's full number.
        pad.findViewById(R.id.linearLayout_smartdialer_contact).performClick();
        assertEquals("0521234567", text(R.id.dialpad_number_et));

        // A single tap on delete removes only the last digit.
        pad.findViewById(R.id.dialpad_delete).performClick();
        assertEquals("052123456", text(R.id.dialpad_number_et));
        // 0521234569 matches no contact, so the header switches to the add-contact layout.
        press("9");
        await(() -> shown(R.id.add_contact_layout) && !shown(R.id.smart_dialer_layout));
    }

    @Test
    public void anEmptyNumberBringsBackTheLastNumberCalled() {
        // Only one call is stored, so it is the last call. With the number field empty, the call
        // key fills it in instead of dialing.
        CallsTable.getInstance().addCall(new CallEntry("035550000", 1000, 2000, 2, "", "call-9", null));
        pad.findViewById(R.id.dialpad_call_btn).performClick();
        assertEquals("035550000", text(R.id.dialpad_number_et));
    }
}
