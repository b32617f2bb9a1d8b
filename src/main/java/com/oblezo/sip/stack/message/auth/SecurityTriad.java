package com.oblezo.sip.stack.message.auth;

/**
 * The credentials of an account: its user name, the user id it authenticates with, and the
 * password (for AKA: "K-OP-AMF" in hex).
 */
public class SecurityTriad {
    private final String userName;
    private final String userId;
    private final String password;

    public SecurityTriad(String userName, String userId, String password) {
        this.userName = userName;
        this.userId = userId;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}
