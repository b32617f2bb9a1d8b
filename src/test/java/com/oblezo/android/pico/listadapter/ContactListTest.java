/*
 * Checks that ContactListAdapter, fed with the sync table's contacts, interleaves a header entry
 * before each initial letter and sorts names regardless of case. A search filter narrows both the
 * rows and their headers.
 */
package com.oblezo.android.pico.listadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The contact list: synced contacts by name under a letter header each, narrowed by the search
 * text.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    /**
     * Stores a contact straight into the sync table under the given id, with no provider or sync
     * involved. Its number is "05200000" followed by the id, so id 1 gives 052000001.
     */
    private static void contact(long id, String name) {
        NativeContactObject entry = new NativeContactObject();
        entry.setDisplayName(name);
        entry.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, "05200000" + id));
        SyncContactsTable.getInstance().setNewContact(entry, id);
    }

    @Test
    public void contactsAreListedByLetterAndFiltered() {
        contact(1, "Dana Levi");
        contact(2, "avi Cohen");
        contact(3, "Amir Katz");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(screen);
        ContactListAdapter adapter = new ContactListAdapter(screen, SyncContactsTable.getInstance().getContacts(false),
                BaseContactListAdapter.FILTER_NAME, true, list);

        // Three contacts under the letters A and D give two headers plus three rows, which makes
        // 5. Position 0 is the A header, and its item is null.
        assertEquals(5, adapter.getCount());
        assertNull(adapter.getItem(0));
        // "Amir Katz" comes before "avi Cohen" and both fall under A. Plain String order would put
        // lowercase "avi" after "Dana", so the sort ignores case.
        assertEquals("Amir Katz", ((SyncContact) adapter.getItem(1)).displayName);
        assertEquals("avi Cohen", ((SyncContact) adapter.getItem(2)).displayName);
        View header = adapter.getView(0, null, list);
        assertEquals("A", ((TextView) header.findViewById(R.id.text_header)).getText().toString());
        // A header view shows only the letter. Its name text stays empty.
        assertEquals("", ((TextView) header.findViewById(R.id.text)).getText().toString());

        // "lev" matches "Dana Levi" only, despite the capital L. The count of 2 is the D header
        // plus that one row.
        adapter.setSearchFilter("lev");
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(1, null, list);
        assertEquals("Dana Levi", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // A contact row leaves its header text empty.
        assertEquals("", ((TextView) row.findViewById(R.id.text_header)).getText().toString());
    }
}
