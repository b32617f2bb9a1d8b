/*
 * Read-only set of credentials: a username and password for a domain. It is serializable, and no
 * code here assigns its fields, so each holds what deserialization wrote, or null when absent.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class UserCredentialsResponse implements Serializable {

    private String username;
    private String password;
    private String domain;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "UserCredentialsResponse{" +
                "username=" + username +
                ", password=" + password +
                ", domain=" + domain +
                "}";
    }
}
