/*
 * Opens the add-contact screen with the extras the tabs use, fills its fields and taps Save. It
 * then waits for the saved contact to reach both the synced contacts table and
 * ContactsProviderStandIn. The second half opens the call details for the same number and follows
 * its edit item to the add-contact screen in edit mode. There a changed last name and number must
 * be written back to both stores. A separate test taps Save first with an empty name, then with an
 * empty number, and expects the fields error toast, a screen left open and no stored contact.
 */
package com.oblezo.android.pico.upc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.pico.Finger;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.standin.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A phone contact added on the app's own contact screen for a number, then edited from a call's details, each saved by
 * a tap on Save on a phone's screen; an empty name or number is refused with a notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Finger.SCREEN)
public class AddContactActivityTest {

    @Before
    public void setUp() {
        // Each test gets a fresh ContactsProviderStandIn registered for the contacts authority.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // The contact, phone-state and account permissions are granted up front, so no permission
        // request comes between the taps and the save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Polls up to 500 times, 20 ms apart, which is roughly ten seconds, running main-thread work
     * each round. The final assert fails the test if the condition never held.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The add-contact screen as the tabs open it for a number, saved on the phone. */
    private static AddContactActivity addFor(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddContactActivity.class)
                .putExtra("CAMARA", true).putExtra("NUMBER", number).putExtra("IS_ADD", true);
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        // Picks the first item of the dialog the screen opens with, the choice the helper's
        // description ties to saving on the phone, then runs what that posts.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return add;
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Number field of the phone row at the given position inside the phones container.
     */
    private static EditText phoneRow(android.app.Activity screen, int index) {
        return (EditText) ((LinearLayout) screen.findViewById(R.id.phones_ll)).getChildAt(index).findViewById(R.id.phone_number_tv);
    }

    @Test
    public void aContactIsAddedForANumberThenEditedFromTheCallsDetails() throws Exception {
        AddContactActivity add = addFor("0521234567");
        // The number passed in the extras must already fill the first phone row.
        assertEquals("0521234567", phoneRow(add, 0).getText().toString());
        type(add, R.id.contact_name_et, "Dana");
        type(add, R.id.contact_last_name_tv, "Levi");
        type(add, R.id.company_et, "Oblezo");
        // A successful save finishes the screen at once; the stored contact shows up later, hence
        // the wait that follows.
        Finger.tap(add.findViewById(R.id.save_button));
        assertTrue(add.isFinishing());
        await(() -> SyncContactsTable.getInstance().getContacts(false).size() == 1);
        SyncContact synced = SyncContactsTable.getInstance().getContacts(false).get(0);
        // The display name joins first and last name with one space.
        assertEquals("Dana Levi", synced.displayName);
        NativeContactObject stored = NativeContactUtils.getContactById(synced.id);
        assertEquals("Oblezo", stored.getCompany());
        assertEquals("0521234567", stored.getPhones().get(0).getNumber());

        // A call with the same number lets the call details screen find this contact and offer its
        // edit item.
        CallsTable.getInstance().addCall(new CallEntry("0521234567", 1000, 2000, 1, "", "in-1", null));
        CallDetailsActivity details = Robolectric.buildActivity(CallDetailsActivity.class,
                new Intent().putExtra("PHONE_NUMBER", "0521234567")).setup().get();
        shadowOf(details).clickMenuItem(BaseDetailsActivity.EDIT);
        // The edit item starts the add-contact screen. The started intent is built into a real
        // screen, which loads the stored fields, so the first name is already there.
        Intent editIntent = shadowOf(details).getNextStartedActivity();
        AddContactActivity edit = Robolectric.buildActivity(AddContactActivity.class, editIntent).setup().get();
        assertEquals("Dana", ((EditText) edit.findViewById(R.id.contact_name_et)).getText().toString());
        type(edit, R.id.contact_last_name_tv, "Cohen");
        phoneRow(edit, 0).setText("0527654321");
        Finger.tap(edit.findViewById(R.id.save_button));
        assertTrue(edit.isFinishing());

        // The provider and the synced table are awaited separately, since each is updated after
        // the edit screen has finished.
        await(() -> "Dana Cohen".equals(NativeContactUtils.getContactById(synced.id).getDisplayName()));
        assertEquals("0527654321", NativeContactUtils.getContactById(synced.id).getPhones().get(0).getNumber());
        await(() -> "Dana Cohen".equals(SyncContactsTable.getInstance().getName(synced.id)));
    }

    @Test
    public void anEmptyNameOrNumberIsRefused() {
        AddContactActivity add = addFor("0521234567");
        // Only the name is empty here, the number still comes from the extras. The tap is refused
        // with the fields error toast and the screen stays open.
        Finger.tap(add.findViewById(R.id.save_button));
        assertEquals(add.getString(R.string.upc_fields_error), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        type(add, R.id.contact_name_et, "Dana");
        phoneRow(add, 0).setText("");
        // Resets the toast record so the next assert sees the toast of the second tap, not the one
        // left from the first.
        ShadowToast.reset();
        Finger.tap(add.findViewById(R.id.save_button));
        assertEquals(add.getString(R.string.upc_fields_error), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Neither refused tap may have left a synced contact.
        List<SyncContact> none = SyncContactsTable.getInstance().getContacts(false);
        assertTrue(none.isEmpty());
    }
}
