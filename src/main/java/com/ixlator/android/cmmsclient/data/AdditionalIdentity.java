package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class AdditionalIdentity implements Serializable {

    private String id;
    private String phoneNumber;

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
        return "AdditionalIdentity{" +
                "id=" + id +
                ", phoneNumber=" + phoneNumber +
                "}";
    }
}
