/*
 * Pairs an identity id with a phone number. The constructor sets both and there are no setters, so
 * the values stay as constructed; toString prints them as given, null included.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiAdditionalIdentity implements Serializable {

    private String id;
    private String phoneNumber;

    public CmmsApiAdditionalIdentity(String id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return "CmmsApiAdditionalIdentity{" +
                "id=" + id +
                ", phoneNumber=" + phoneNumber +
                "}";
    }
}
