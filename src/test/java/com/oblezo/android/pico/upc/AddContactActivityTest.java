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

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.standin.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A number saved as a new phone contact from the add-contact screen; a contact without a name is refused. */
@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    }

    private static AddContactActivity open() {
        Intent intent = new Intent().putExtra(AddContactActivity.IS_ADD, true).putExtra(BaseDetailsActivity.NUMBER, "0521234567");
        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        AlertDialog saveTo = (AlertDialog) ShadowDialog.getLatestDialog();
        if (saveTo != null && saveTo.isShowing()) {
            shadowOf(saveTo).clickOnItem(0);
        }
        return activity;
    }

    @Test
    public void aNumberIsSavedAsANewPhoneContact() throws Exception {
        AddContactActivity activity = open();
        ((EditText) activity.findViewById(R.id.contact_name_et)).setText("Dana");
        ((EditText) activity.findViewById(R.id.contact_last_name_tv)).setText("Levi");
        activity.findViewById(R.id.save_button).performClick();
        assertTrue(activity.isFinishing());

        SyncContact saved = null;
        for (int i = 0; i < 500 && saved == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            saved = SyncContactsTable.getInstance().getContactByPhoneNumber("0521234567");
            Thread.sleep(20);
        }
        assertEquals("Dana Levi", saved.displayName);
        List<NativeContactObject> phoneContacts = NativeContactUtils.getContactList(true);
        assertEquals(1, phoneContacts.size());
        assertEquals("0521234567", phoneContacts.get(0).getPhones().get(0).getNumber());
    }

    @Test
    public void aContactWithoutANameIsRefused() {
        AddContactActivity activity = open();
        activity.findViewById(R.id.save_button).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.upc_fields_error), ShadowToast.getTextOfLatestToast());
    }
}
