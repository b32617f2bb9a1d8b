/*
 * Keeps the CMMS told which phone contacts belong to app users. CheckSyncedContacts decides
 * whether to send, syncAddressBookRecords sends the contact list, and editContact sends one
 * contact on its own thread. All three go through send, which builds the raw entries, asks the
 * server, stores the returned user ids on the contacts and resets the sync status. The singleton
 * and the static firstTime flag are shared by every caller.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiApplicationUserAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tells the CMMS which of the phone's contacts use the app: the contacts' numbers and e-mails go to the server
 * (all of them the first time, then the changed ones), and each contact the server knows as a user gets that
 * user's id (its JID).
 */
public class CMMSAdderessBookRecords {
    private static final String TAG = "CMMSAdderessBookRecords";
    private static CMMSAdderessBookRecords instance;

    /** True until the whole address book was sent once. */
    public static boolean firstTime = true;

    public static synchronized CMMSAdderessBookRecords getInstance() {
        if (instance == null) {
            instance = new CMMSAdderessBookRecords();
        }
        return instance;
    }

    public void syncAddressBookRecords() throws JsonManagerException {
        // firstTime is passed as the all flag, so only the first send has it set. It is cleared
        // only after a send that did not throw.
        send(SyncContactsTable.getInstance().getContacts(false), firstTime);
        firstTime = false;
    }

    /** Sends the contacts changed since the last check. */
    public void CheckSyncedContacts() {
        boolean changed = false;
        for (SyncContact contact : SyncContactsTable.getInstance().getContacts(false)) {
            for (SyncPhonesTable.SyncPhone phone : contact.getPhones()) {
                // Any phone whose syncStatus is not "none" marks the list as changed; only the
                // phones' statuses are read.
                changed |= !BaseSyncContacts.SyncStatus.none.name().equals(phone.syncStatus);
            }
        }
        try {
            // Failures are logged and swallowed. A failed first send therefore leaves firstTime
            // true, and the next check tries again.
            if (firstTime || changed) {
                syncAddressBookRecords();
            }
        } catch (JsonManagerException e) {
            Log.e(TAG, "CheckSyncedContacts", e);
        }
    }

    public void editContact(final SyncContact contact) {
        if (contact == null) {
            return;
        }
        // Runs off the caller's thread because send blocks on the server request; errors are only
        // logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(Collections.singletonList(contact), false);
                } catch (JsonManagerException e) {
                    Log.e(TAG, "editContact", e);
                }
            }
        }).start();
    }

    private void send(List<SyncContact> contacts, boolean all) throws JsonManagerException {
        List<CmmsApiRawAddressBookEntry> entries = new ArrayList<CmmsApiRawAddressBookEntry>();
        for (SyncContact contact : contacts) {
            List<String> phones = new ArrayList<String>();
            for (SyncPhonesTable.SyncPhone phone : contact.getPhones()) {
                phones.add(phone.getNumber());
            }
            List<String> emails = new ArrayList<String>();
            for (SyncEmailsTable.SyncEmail email : contact.getEmails()) {
                emails.add(email.email);
            }
            // Each contact becomes one entry keyed by its local id as text, for example id 42
            // gives "42". The native entry id read back below is parsed into that same long.
            entries.add(new CmmsApiRawAddressBookEntry(String.valueOf(contact.id), contact.displayName, "", "", emails, phones));
        }
        CmmsApiAddressBookSyncResponse response = CmmsApi.checkAddressBookRecords(all, entries, null, null);
        for (CmmsApiApplicationUserAddressBookEntry user : response.getApplicationUserEntries()) {
            try {
                // An entry whose native id is not a number is logged and skipped; the remaining
                // entries still get their JID.
                SyncContactsTable.getInstance().setJid(Long.parseLong(user.getNativeEntryId()), user.getUserId());
            } catch (NumberFormatException e) {
                Log.e(TAG, "entry " + user.getNativeEntryId(), e);
            }
        }
        // Reached only when the request and the loop have finished, so a throwing request leaves
        // the statuses set and the next check sends again.
        SyncContactsTable.getInstance().resetSyncStatus();
    }
}
