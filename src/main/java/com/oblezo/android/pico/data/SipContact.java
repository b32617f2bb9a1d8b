package com.oblezo.android.pico.data;

/**
 * The remote party of a SIP session as the engine resolved it: its phone number (the user part of its URI).
 */
public class SipContact {
    private final String phoneNumber;

    public SipContact(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
