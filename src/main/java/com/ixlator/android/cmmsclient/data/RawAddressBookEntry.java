/*
 * Describes one address-book contact by its native id, first, middle and last names, and lists of
 * email addresses and phone numbers. Unlike the response classes, it is built through its
 * constructor, which keeps the given lists by reference with no copying or null checks.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.List;

public class RawAddressBookEntry implements Serializable {

    private String nativeEntryId;
    private String firstName;
    private String lastName;
    private String middleName;
    private List<String> emailAddresses;
    private List<String> phoneNumbers;

    /**
     * Last name comes before middle name in the parameters; since all are strings, swapping them
     * compiles and silently stores names in the wrong fields.
     */
    public RawAddressBookEntry(String nativeEntryId, String firstName, String lastName, String middleName, List<String> emailAddresses, List<String> phoneNumbers) {
        this.nativeEntryId = nativeEntryId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.emailAddresses = emailAddresses;
        this.phoneNumbers = phoneNumbers;
    }

    public String getNativeEntryId() {
        return nativeEntryId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    @Override
    public String toString() {
        return "RawAddressBookEntry{" +
                "nativeEntryId=" + nativeEntryId +
                ", firstName=" + firstName +
                ", lastName=" + lastName +
                ", middleName=" + middleName +
                ", emailAddresses=" + emailAddresses +
                ", phoneNumbers=" + phoneNumbers +
                "}";
    }
}
