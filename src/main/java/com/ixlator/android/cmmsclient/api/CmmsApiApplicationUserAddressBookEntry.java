/*
 * Links one phone number of a device address book entry to an application user, together with that
 * user's block flags. The constructor sets all eight values once, in declaration order, and there
 * are no setters. The fields match ApplicationUserAddressBookEntry in the data package, but
 * nothing here converts one type into the other.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiApplicationUserAddressBookEntry implements Serializable {

    private String nativeEntryId;
    /**
     * The number as written in the entry, kept next to its e164PhoneNumber form; this class
     * neither checks nor converts either one.
     */
    private String nativePhoneNumber;
    private String e164PhoneNumber;
    /**
     * Stored separately from primaryPhoneNumber; the class never compares the two, so they can
     * disagree.
     */
    private boolean primaryNumber;
    private String primaryPhoneNumber;
    private String userId;
    /**
     * blockCall and blockChat are independent, so any of the four combinations can be stored.
     */
    private boolean blockCall;
    private boolean blockChat;

    /**
     * Six Strings and two booleans sit in adjacent positions, so a swapped argument compiles
     * without error; keep calls in declaration order.
     */
    public CmmsApiApplicationUserAddressBookEntry(String nativeEntryId, String nativePhoneNumber, String e164PhoneNumber, boolean primaryNumber, String primaryPhoneNumber, String userId, boolean blockCall, boolean blockChat) {
        this.nativeEntryId = nativeEntryId;
        this.nativePhoneNumber = nativePhoneNumber;
        this.e164PhoneNumber = e164PhoneNumber;
        this.primaryNumber = primaryNumber;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.userId = userId;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
    }

    public String getNativeEntryId() {
        return nativeEntryId;
    }

    public String getNativePhoneNumber() {
        return nativePhoneNumber;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public boolean isPrimaryNumber() {
        return primaryNumber;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    @Override
    public String toString() {
        return "CmmsApiApplicationUserAddressBookEntry{" +
                "nativeEntryId=" + nativeEntryId +
                ", nativePhoneNumber=" + nativePhoneNumber +
                ", e164PhoneNumber=" + e164PhoneNumber +
                ", primaryNumber=" + primaryNumber +
                ", primaryPhoneNumber=" + primaryPhoneNumber +
                ", userId=" + userId +
                ", blockCall=" + blockCall +
                ", blockChat=" + blockChat +
                "}";
    }
}
