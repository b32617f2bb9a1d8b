package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class ApplicationUserAddressBookEntry implements Serializable {

    private String nativeEntryId;
    private String nativePhoneNumber;
    private String e164PhoneNumber;
    private boolean primaryNumber;
    private String primaryPhoneNumber;
    private String userId;
    private boolean blockCall;
    private boolean blockChat;

    public String getNativeEntryId() {
        return nativeEntryId;
    }

    public void setNativeEntryId(String nativeEntryId) {
        this.nativeEntryId = nativeEntryId;
    }

    public String getNativePhoneNumber() {
        return nativePhoneNumber;
    }

    public void setNativePhoneNumber(String nativePhoneNumber) {
        this.nativePhoneNumber = nativePhoneNumber;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
    }

    public boolean isPrimaryNumber() {
        return primaryNumber;
    }

    public void setPrimaryNumber(boolean primaryNumber) {
        this.primaryNumber = primaryNumber;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public void setPrimaryPhoneNumber(String primaryPhoneNumber) {
        this.primaryPhoneNumber = primaryPhoneNumber;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public void setBlockCall(boolean blockCall) {
        this.blockCall = blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    public void setBlockChat(boolean blockChat) {
        this.blockChat = blockChat;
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
