/*
 * Holds a request id and a string attribute map; the map getter returns the stored map itself, and
 * a field that was never filled reads as null.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.Map;

public class PhoneValidationResponse implements Serializable {

    private String requestId;
    private Map<String, String> attributes;

    public String getRequestId() {
        return requestId;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "PhoneValidationResponse{" +
                "requestId=" + requestId +
                ", attributes=" + attributes +
                "}";
    }
}
