/*
 * Wraps the list of per-user rankings, keeping and returning the list reference as passed;
 * toString prints each element through CmmsApiSingleUserRanking.toString.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;
import java.util.List;

public class CmmsApiContactsRanking implements Serializable {

    private List<CmmsApiSingleUserRanking> applicationUserRankings;

    public CmmsApiContactsRanking(List<CmmsApiSingleUserRanking> applicationUserRankings) {
        this.applicationUserRankings = applicationUserRankings;
    }

    public List<CmmsApiSingleUserRanking> getApplicationUserRankings() {
        return applicationUserRankings;
    }

    @Override
    public String toString() {
        return "CmmsApiContactsRanking{" +
                "applicationUserRankings=" + applicationUserRankings +
                "}";
    }
}
