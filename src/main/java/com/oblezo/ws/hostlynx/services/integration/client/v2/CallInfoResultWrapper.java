/*
 * Wraps a list of CallInfoDetails as its single result field.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;
import java.util.List;

public class CallInfoResultWrapper implements Serializable {

    /**
     * Null until set, so a reader should tell null apart from an empty list.
     */
    private List<CallInfoDetails> callInfo;

    public List<CallInfoDetails> getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(List<CallInfoDetails> callInfo) {
        this.callInfo = callInfo;
    }

    @Override
    public String toString() {
        return "CallInfoResultWrapper{" +
                "callInfo=" + callInfo +
                "}";
    }
}
