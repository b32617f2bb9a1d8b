/*
 * Carries the address book entries matched to application users. The constructor keeps the list
 * reference it is passed and the getter returns that same list, so a change on either side shows
 * on the other. toString delegates to the list's own toString.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;
import java.util.List;

public class CmmsApiAddressBookSyncResponse implements Serializable {

    private List<CmmsApiApplicationUserAddressBookEntry> applicationUserEntries;

    public CmmsApiAddressBookSyncResponse(List<CmmsApiApplicationUserAddressBookEntry> applicationUserEntries) {
        this.applicationUserEntries = applicationUserEntries;
    }

    public List<CmmsApiApplicationUserAddressBookEntry> getApplicationUserEntries() {
        return applicationUserEntries;
    }

    @Override
    public String toString() {
        return "CmmsApiAddressBookSyncResponse{" +
                "applicationUserEntries=" + applicationUserEntries +
                "}";
    }
}
