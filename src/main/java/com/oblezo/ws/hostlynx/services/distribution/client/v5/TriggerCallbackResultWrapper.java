/*
 * Returns the outcome of triggerCallback as a serializable bean holding a failure reason and the
 * string at.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import java.io.Serializable;

public class TriggerCallbackResultWrapper implements Serializable {

    private OperationFailureReasons fr;
    private String at;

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

    @Override
    public String toString() {
        // Prints fr by its constant name, not by its code or message key.
        return "TriggerCallbackResultWrapper{" +
                "fr=" + fr +
                ", at=" + at +
                "}";
    }
}
