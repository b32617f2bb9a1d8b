/*
 * Wraps a request id together with a list of domain entries; the getter hands back the stored list
 * itself, so a caller that changes it changes this response.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.List;

public class DomainListResponse implements Serializable {

    private String requestId;
    private List<DomainListObject> domainListObjects;

    public String getRequestId() {
        return requestId;
    }

    public List<DomainListObject> getDomainListObjects() {
        return domainListObjects;
    }

    @Override
    public String toString() {
        return "DomainListResponse{" +
                "requestId=" + requestId +
                ", domainListObjects=" + domainListObjects +
                "}";
    }
}
