/*
 * Carries the result of a keep-alive call as a serializable bean: a failure reason, the string at
 * and a list of client messages. The v5 KeepAliveResultWrapper extends it unchanged.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.List;

public class BKeepAliveResultWrapper implements Serializable {

    private OperationFailureReasons fr;
    private String at;
    private List<BClientMessage> msg;

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public List<BClientMessage> getMsg() {
        return msg;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getMsg.
     */
    public void setMsg(List<BClientMessage> msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "BKeepAliveResultWrapper{" +
                "fr=" + fr +
                ", at=" + at +
                ", msg=" + msg +
                "}";
    }
}
