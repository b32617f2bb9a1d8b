/*
 * Reply of CmmsManager.checkAddressBookRecords. Gson fills applicationUserEntries from the key of
 * that name and leaves it null when the reply lacks it.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.List;

public class AddressBookSyncResponse implements Serializable {

    private List<ApplicationUserAddressBookEntry> applicationUserEntries;

    public List<ApplicationUserAddressBookEntry> getApplicationUserEntries() {
        return applicationUserEntries;
    }

    @Override
    public String toString() {
        return "AddressBookSyncResponse{" +
                "applicationUserEntries=" + applicationUserEntries +
                "}";
    }
}
