/*
 * Request body for CmmsManager.checkAddressBookRecords: three lists of RawAddressBookEntry,
 * grouped as phones, emails and names. The lists are stored by reference. toJsonString turns the
 * object into the JSON that is sent.
 */
package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;
import com.rest.android.cmsclient.data.Jsonable;
import java.io.Serializable;
import java.util.List;

public class AddressBookSyncRequest implements Jsonable, Serializable {

    private List<RawAddressBookEntry> phones;
    private List<RawAddressBookEntry> emails;
    private List<RawAddressBookEntry> names;

    public AddressBookSyncRequest(List<RawAddressBookEntry> phones, List<RawAddressBookEntry> emails, List<RawAddressBookEntry> names) {
        this.phones = phones;
        this.emails = emails;
        this.names = names;
    }

    /**
     * A new Gson with default settings is used on every call, so the field names become the keys
     * phones, emails and names, and a null list is left out of the JSON.
     */
    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public List<RawAddressBookEntry> getPhones() {
        return phones;
    }

    public List<RawAddressBookEntry> getEmails() {
        return emails;
    }

    public List<RawAddressBookEntry> getNames() {
        return names;
    }

    @Override
    public String toString() {
        return "AddressBookSyncRequest{" +
                "phones=" + phones +
                ", emails=" + emails +
                ", names=" + names +
                "}";
    }
}
