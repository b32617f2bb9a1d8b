/*
 * Adds contacts through the contacts provider class and opens the add-contact screen in edit mode.
 * It catches the picker that the screen starts for a result and builds that picker by hand from
 * the same intent. The first test clicks a picker row and sends the picker's result intent back to
 * the form. It then saves and polls until the picked contact has two numbers. The second test
 * scrolls the picker's list half a screen at a time, records the visible texts for each adapter
 * position, and compares the full header and row sequence.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.standin.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * A number added to a contact picked from the contact picker: the app's contact screen in edit mode with no contact
 * opens the picker, whose pick fills the form. Scrolled, the picker shows each contact's row (name and call button) and
 * each letter's header (the letter only) once.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

    /**
     * Inserts a contact with one mobile number and also records it in SyncContactsTable under the
     * returned id. The id lets a test read the contact back.
     */
    private static long contact(String name, String number) {
        NativeContactObject contact = new NativeContactObject();
        contact.setNameGiven(name);
        contact.setDisplayName(name);
        contact.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, number));
        long id = NativeContactInsertEdit.addContact(contact, null, null, null);
        SyncContactsTable.getInstance().setNewContact(contact, id);
        return id;
    }

    /**
     * Polls up to 500 times, 20 ms apart, which is about 10 s, draining the main looper each
     * round. The last assertTrue fails if the condition never held.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Before
    public void setUp() {
        // Registers the provider class under the real contacts authority and grants both contact
        // permissions. The screens' contact queries and writes then reach it.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
    }

    /** The app's contact screen in edit mode with no contact, which opens the picker. */
    private static AddContactActivity form() {
        // The NUMBER extra is the number the form adds to the picked contact, 035550000 in the
        // first test's final check.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AddContactActivity.class)
                .putExtra("CAMARA", true).putExtra("NUMBER", "035550000").putExtra("IS_ADD", false);
        return Robolectric.buildActivity(AddContactActivity.class, edit).setup().get();
    }

    private static ContactListStandAloneActivity picker(ShadowActivity.IntentForResult pickerIntent) {
        // The form must have started the picker for a result. Its intent is reused to build the
        // picker so the result can be sent back to the form.
        assertEquals(ContactListStandAloneActivity.class.getName(), pickerIntent.intent.getComponent().getClassName());
        ContactListStandAloneActivity picker = Robolectric.buildActivity(ContactListStandAloneActivity.class, pickerIntent.intent)
                .setup().get();
        // Idling lets the picker finish loading before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void aNumberIsAddedToThePickedContact() throws Exception {
        contact("Amir", "0520000001");
        final long dana = contact("Dana", "0521234567");

        AddContactActivity form = form();
        ShadowActivity.IntentForResult pickerIntent = shadowOf(form).getNextStartedActivityForResult();
        ContactListStandAloneActivity picker = picker(pickerIntent);
        ListView list = (ListView) picker.findViewById(R.id.contact_list_lv);
        // Two contacts with different initials make four items: header A, Amir, header D, Dana.
        // Position 3 is therefore Dana.
        assertEquals(4, list.getAdapter().getCount());
        list.getAdapter().getView(3, null, list).performClick();
        assertTrue(picker.isFinishing());
        // Clicking a contact row must finish the picker with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Delivers the picker's result intent to the form as the answer to its request, which
        // fills the name field with the picked contact.
        shadowOf(form).receiveResult(pickerIntent.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Dana", ((EditText) form.findViewById(R.id.contact_name_et)).getText().toString());
        form.findViewById(R.id.save_button).performClick();

        // Polls rather than reading at once, until Dana has two phones: her own mobile and the
        // form's number.
        await(() -> NativeContactUtils.getContactById(dana).getPhones().size() == 2);
        List<String> numbers = new ArrayList<String>();
        for (NativePhoneNumber phone : NativeContactUtils.getContactById(dana).getPhones()) {
            numbers.add(phone.getNumber());
        }
        // Sorting makes the check independent of the order in which the provider returns the
        // phones.
        Collections.sort(numbers);
        assertEquals("[035550000, 0521234567]", numbers.toString());
    }

    /** The texts a user sees on a row: its shown text views (the call button's among them) that have text. */
    private static List<String> shown(View view) {
        // Walks the view tree depth first, so texts come in child order. Only shown TextViews with
        // non-empty text count, so a header whose call button is hidden gives just its letter.
        List<String> texts = new ArrayList<String>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    @Test
    public void thePickerScrolledThroughTenContactsShowsEachRowOnceAndHeadersWithoutCallButtons() throws Exception {
        // Ten names over seven initials (A, B, C, D, E, G, K) give 7 headers plus 10 rows, 17
        // positions in all.
        String[] names = {"Ada Lovelace", "Alan Turing", "Barbara Liskov", "Brian Kernighan", "Claude Shannon",
                "Dennis Ritchie", "Donald Knuth", "Edsger Dijkstra", "Grace Hopper", "Ken Thompson"};
        for (int i = 0; i < names.length; i++) {
            // Numbers run from 0520000000 to 0520000009, one per contact.
            contact(names[i], "052000000" + i);
        }
        ListView list = (ListView) picker(shadowOf(form()).getNextStartedActivityForResult()).findViewById(R.id.contact_list_lv);

        // each row as it shows on the screen, the list scrolled down half a screen at a time
        Map<Integer, List<String>> rows = new TreeMap<Integer, List<String>>();
        // Each pass records the visible children by adapter position. The TreeMap keeps positions
        // in order, and a row seen again replaces its earlier entry, so each position appears
        // once. The loop ends when the last position is visible.
        while (true) {
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.put(list.getFirstVisiblePosition() + i, shown(list.getChildAt(i)));
            }
            if (list.getLastVisiblePosition() == list.getCount() - 1) {
                break;
            }
            // Scrolling half the list's height keeps an overlap between passes, so no position is
            // skipped.
            list.scrollListBy(list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 17 entries: each letter alone, and each contact as its name followed by the call
        // button's text.
        assertEquals("[[A], [Ada Lovelace, Call], [Alan Turing, Call], [B], [Barbara Liskov, Call], [Brian Kernighan, Call], "
                + "[C], [Claude Shannon, Call], [D], [Dennis Ritchie, Call], [Donald Knuth, Call], [E], [Edsger Dijkstra, Call], "
                + "[G], [Grace Hopper, Call], [K], [Ken Thompson, Call]]", rows.values().toString());
    }
}
