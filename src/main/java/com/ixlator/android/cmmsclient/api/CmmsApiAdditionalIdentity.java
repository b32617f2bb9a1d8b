package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiAdditionalIdentity implements Serializable {

    private String id;
    private String phoneNumber;

    public CmmsApiAdditionalIdentity() {
    }

    public CmmsApiAdditionalIdentity(String id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "CmmsApiAdditionalIdentity{" +
                "id=" + id +
                ", phoneNumber=" + phoneNumber +
                "}";
    }
}
