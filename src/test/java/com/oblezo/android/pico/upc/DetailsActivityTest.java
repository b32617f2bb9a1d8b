/*
 * Stores one phone contact under id 5 in the synced contacts table before each test. One test
 * builds the contact details screen from that id, the other builds the call details screen from a
 * phone number. The second adds two calls with the contact's number and one with another number.
 * It expects the contact's name and only those two calls, the later one first.
 */
package com.oblezo.android.pico.upc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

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

/**
 * A synced contact's details, and the calls with a number under its contact's details.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    @Before
    public void setUp() {
        NativeContactObject dana = new NativeContactObject();
        dana.setDisplayName("Dana Levi");
        dana.setCompany("Oblezo");
        dana.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, "0521234567"));
        // Stored under id 5; the details screen receives that id as the string "5" in its intent.
        SyncContactsTable.getInstance().setNewContact(dana, 5);
    }

    /**
     * Reads the text shown by a TextView, which also covers EditText fields.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aContactsDetailsAreShown() {
        Intent intent = new Intent().putExtra(BaseDetailsActivity.CONTACT_ID, "5");
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        assertEquals("Dana Levi", text(details, R.id.contact_name_et));
        assertEquals("Oblezo", text(details, R.id.company_tv));
    }

    @Test
    public void theCallsWithANumberAreListedUnderItsContact() {
        // Calls are added with start and end times; the later call here is the one expected at the
        // top of the list.
        CallsTable.getInstance().addCall(new CallEntry("0521234567", 1000, 2000, 1, "", "in-1", null));
        CallsTable.getInstance().addCall(new CallEntry("0521234567", 3000, 4000, 3, "", "missed-1", null));
        // A call with a different number, which must not appear under the contact.
        CallsTable.getInstance().addCall(new CallEntry("035550000", 5000, 6000, 2, "", "out-1", null));

        Intent intent = new Intent().putExtra("PHONE_NUMBER", "0521234567");
        CallDetailsActivity details = Robolectric.buildActivity(CallDetailsActivity.class, intent).setup().get();

        assertEquals("Dana Levi", text(details, R.id.contact_name_et));
        ListView calls = (ListView) details.findViewById(R.id.call_details_lv);
        // Two rows, so the call with the other number is left out.
        assertEquals(2, calls.getAdapter().getCount());
        // Builds the first row directly through the adapter. It must be the call starting at 3000,
        // shown with the missed-calls label.
        TextView newest = (TextView) calls.getAdapter().getView(0, null, calls).findViewById(R.id.call_type_tv);
        assertEquals(details.getString(R.string.recent_view_missed_calls), newest.getText().toString());
    }
}
