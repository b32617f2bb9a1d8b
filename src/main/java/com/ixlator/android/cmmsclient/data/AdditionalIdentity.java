/*
 * Identity returned by CmmsManager.assignAdditionalIdentity. With no constructor or setters, Gson
 * fills id and phoneNumber from the reply keys of the same names.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class AdditionalIdentity implements Serializable {

    private String id;
    private String phoneNumber;

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return "AdditionalIdentity{" +
                "id=" + id +
                ", phoneNumber=" + phoneNumber +
                "}";
    }
}
