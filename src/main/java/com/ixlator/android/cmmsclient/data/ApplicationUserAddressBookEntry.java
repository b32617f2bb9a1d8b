/*
 * The Gson-filled counterpart of CmmsApiApplicationUserAddressBookEntry, read from an address book
 * sync reply. With no constructor or setters, each field takes the reply key of its own name.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class ApplicationUserAddressBookEntry implements Serializable {

    private String nativeEntryId;
    private String nativePhoneNumber;
    private String e164PhoneNumber;
    /**
     * When a reply lacks the key, a boolean reads false, so an absent flag looks like false.
     */
    private boolean primaryNumber;
    private String primaryPhoneNumber;
    private String userId;
    /**
     * blockCall and blockChat come from separate keys and are independent.
     */
    private boolean blockCall;
    private boolean blockChat;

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
        return "ApplicationUserAddressBookEntry{" +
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
