/*
 * A user id and primary phone number with that user's current ranking. The values are fixed by the
 * constructor and read through getters.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiSingleUserRanking implements Serializable {

    private String userId;
    private String primaryPhoneNumber;
    /**
     * A primitive int, so it always holds a value; no range or ordering is enforced here.
     */
    private int currentRanking;

    public CmmsApiSingleUserRanking(String userId, String primaryPhoneNumber, int currentRanking) {
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.currentRanking = currentRanking;
    }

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
        return "CmmsApiSingleUserRanking{" +
                "userId=" + userId +
                ", primaryPhoneNumber=" + primaryPhoneNumber +
                ", currentRanking=" + currentRanking +
                "}";
    }
}
