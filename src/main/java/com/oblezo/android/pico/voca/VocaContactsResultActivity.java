/*
 * Turns the intent's list of ids into two lists built side by side, the row texts shown and the
 * numbers dialled; a tap calls the number at the tapped position and closes. contact() is shared
 * with DirectYourCallActivity.
 */
package com.oblezo.android.pico.voca;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the contacts that voice dialing recognized (extra "CONTACT_ID", a list) with their
 * numbers; the one picked is called.
 */
public class VocaContactsResultActivity extends BaseToolbarActivity {

    /** The address book's contact with the id, if it has a phone number. */
    static NativeContactObject contact(String contactId) {
        // Long.parseLong throws NumberFormatException for null too, so a missing id also gives
        // null; "12a" gives null, "12" looks up contact 12.
        try {
            NativeContactObject contact = NativeContactUtils.getContactById(Long.parseLong(contactId));
            return contact != null && contact.hasPhones() ? contact : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voca_contacts_result);
        List<String> rows = new ArrayList<String>();
        final List<String> numbers = new ArrayList<String>();
        ArrayList<String> ids = getIntent().getStringArrayListExtra("CONTACT_ID");
        // A missing extra leaves both lists empty and shows an empty list.
        if (ids != null) {
            for (String id : ids) {
                NativeContactObject contact = contact(id);
                // Ids without a usable contact are skipped in both lists together, keeping row i
                // paired with number i.
                if (contact != null) {
                    numbers.add(contact.getPhones().get(0).getNumber());
                    // The last number added is this contact's, so the row reads name, line break,
                    // first number.
                    rows.add(contact.getDisplayName() + "\n" + numbers.get(numbers.size() - 1));
                }
            }
        }
        ListView list = (ListView) findViewById(R.id.voca_contacts_result_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes numbers because the adapter's rows are in the same order.
                PicoUtils.startCalling(VocaContactsResultActivity.this, numbers.get(position));
                finish();
            }
        });
    }
}
