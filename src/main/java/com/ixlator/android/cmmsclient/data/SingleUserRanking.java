/*
 * Read-only record of one user's current ranking, keyed by user id and primary phone number. No
 * code here assigns the fields, so they hold whatever deserialization wrote, or else null and 0.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class SingleUserRanking implements Serializable {

    private String userId;
    private String primaryPhoneNumber;
    private int currentRanking;

    public String getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public int getCurrentRanking() {
        return currentRanking;
    }

    @Override
    public String toString() {
        return "SingleUserRanking{" +
                "userId=" + userId +
                ", primaryPhoneNumber=" + primaryPhoneNumber +
                ", currentRanking=" + currentRanking +
                "}";
    }
}
