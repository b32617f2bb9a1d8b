/*
 * Exercises PhoneNrSelectionBase.createSelectPhoneNrDialog on contacts written to and read back
 * from SyncContactsTable. When the contact's numbers lead to a list, a row click finishes the host
 * activity with the code given to the constructor. The number and the contact id come back as
 * result extras, and the cancel button closes the list without finishing. When the selection
 * resolves at once, the host finishes without any click.
 */
package com.oblezo.android.pico.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Choosing one number of a synced contact: a list when it has several (the same number once), the
 * number at once when it has one; the choice is the screen's result, a cancel leaves it open.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNrSelectionTest {

    /**
     * Stores the contact under the given id and returns the table's copy. Every number, including
     * duplicates and empty strings, is added as a mobile entry exactly as given.
     */
    private static SyncContact contact(long id, String... numbers) {
        NativeContactObject entry = new NativeContactObject();
        entry.setDisplayName("Dana Levi");
        for (String number : numbers) {
            entry.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, number));
        }
        SyncContactsTable.getInstance().setNewContact(entry, id);
        return SyncContactsTable.getInstance().getContactById(id);
    }

    @Test
    public void oneOfSeveralNumbersIsChosen() {
        // A bare Activity hosts the dialog and receives the result.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new PhoneNrSelectionBase(Activity.RESULT_OK).createSelectPhoneNrDialog(screen, contact(7, "0521111111", "0521111111", "0522222222"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.select_favorite_list_layout);
        // Three entries with one repeated give 2 rows, in entry order: 0521111111, then
        // 0522222222, so row 1 is the second distinct number.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();

        assertTrue(screen.isFinishing());
        // The result code is the one passed to the constructor; the -1 default below would show if
        // the contact id extra were absent.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("0522222222", shadowOf(screen).getResultIntent().getStringExtra(PhoneNrSelection.PHONE_NUMBER));
        assertEquals(7, shadowOf(screen).getResultIntent().getLongExtra(PhoneNrSelection.CONTACT_ID, -1));
    }

    @Test
    public void aSingleNumberIsChosenAtOnceAndACancelKeepsTheScreen() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Two copies of one number still open the dialog here; the screen stays unfinished until a
        // choice is made.
        new PhoneNrSelectionBase(Activity.RESULT_OK).createSelectPhoneNrDialog(screen, contact(8, "0523333333", "0523333333"));
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.select_favorite_cancel_btn).performClick();
        assertFalse(screen.isFinishing());

        // The same screen is reused; a contact with one entry returns it as the result without a
        // list.
        new PhoneNrSelectionBase(Activity.RESULT_OK).createSelectPhoneNrDialog(screen, contact(9, "0524444444"));
        assertTrue(screen.isFinishing());
        assertEquals("0524444444", shadowOf(screen).getResultIntent().getStringExtra(PhoneNrSelection.PHONE_NUMBER));
    }

    /** a contact whose first number is empty and second is valid: the valid one is chosen at once */
    @Test
    public void theOnlyValidNumberIsChosenPastAnEmptyOne() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty first entry does not count as a choice, so the single valid number is returned
        // at once.
        new PhoneNrSelectionBase(Activity.RESULT_OK).createSelectPhoneNrDialog(screen, contact(10, "", "0525555555"));
        assertTrue(screen.isFinishing());
        assertEquals("0525555555", shadowOf(screen).getResultIntent().getStringExtra(PhoneNrSelection.PHONE_NUMBER));
    }
}
