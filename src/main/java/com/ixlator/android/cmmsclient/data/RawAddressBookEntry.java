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

    public RawAddressBookEntry() {
    }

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

    public void setNativeEntryId(String nativeEntryId) {
        this.nativeEntryId = nativeEntryId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(List<String> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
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
