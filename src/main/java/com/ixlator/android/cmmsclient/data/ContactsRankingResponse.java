/*
 * Holds a list of per-user rankings behind a getter; with no constructor or setter, the field
 * stays null unless filled by deserialization.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.List;

public class ContactsRankingResponse implements Serializable {

    private List<SingleUserRanking> applicationUserRankings;

    public List<SingleUserRanking> getApplicationUserRankings() {
        return applicationUserRankings;
    }

    @Override
    public String toString() {
        return "ContactsRankingResponse{" +
                "applicationUserRankings=" + applicationUserRankings +
                "}";
    }
}
