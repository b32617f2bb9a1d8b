/*
 * Serializable result of a query for application users: a failure reason, an authorization token
 * string and a list of BNativeAddressBookEntry. Every field starts null and is set through
 * setters. getApplicationUsers() returns the stored list itself, so any change a caller makes to
 * it shows in this object.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.List;

public class BApplicationUsersQueryResultWrapper implements Serializable {

    private OperationFailureReasons failureReason;
    private String authorizationToken;
    /**
     * Null until set, which is distinct from an empty list of users.
     */
    private List<BNativeAddressBookEntry> applicationUsers;

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public List<BNativeAddressBookEntry> getApplicationUsers() {
        return applicationUsers;
    }

    public void setApplicationUsers(List<BNativeAddressBookEntry> applicationUsers) {
        this.applicationUsers = applicationUsers;
    }

    @Override
    public String toString() {
        return "BApplicationUsersQueryResultWrapper{" +
                "failureReason=" + failureReason +
                ", authorizationToken=" + authorizationToken +
                ", applicationUsers=" + applicationUsers +
                "}";
    }
}
