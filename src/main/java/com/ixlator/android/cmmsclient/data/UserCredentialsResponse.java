package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class UserCredentialsResponse implements Serializable {

    private String username;
    private String password;
    private String domain;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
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
