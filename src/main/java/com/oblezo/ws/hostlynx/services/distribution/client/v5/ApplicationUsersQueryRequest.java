/*
 * Carries a country calling code and a list of BNativeAddressBookEntry values for
 * queryApplicationUsers. Its fields are set only through the constructor and have no setters.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.io.Serializable;
import java.util.List;

/**
 * The address book sent to find which contacts use the application.
 */
public class ApplicationUsersQueryRequest implements Serializable {

    private String countryCallingCode;
    private List<BNativeAddressBookEntry> entries;

    /**
     * Leaves both fields null, and since the class has no setters they cannot be filled in later.
     */
    public ApplicationUsersQueryRequest() {
    }

    public ApplicationUsersQueryRequest(String countryCallingCode, List<BNativeAddressBookEntry> entries) {
        this.countryCallingCode = countryCallingCode;
        this.entries = entries;
    }

    public String getCountryCallingCode() {
        return countryCallingCode;
    }

    public List<BNativeAddressBookEntry> getEntries() {
        return entries;
    }
}
