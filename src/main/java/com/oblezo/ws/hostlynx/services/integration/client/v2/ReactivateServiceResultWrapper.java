/*
 * Returns the outcome of a reactivation as a serializable bean holding one failure reason.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import java.io.Serializable;

public class ReactivateServiceResultWrapper implements Serializable {

    /**
     * The only result field. It is null until set, and the constant NONE marks no failure.
     */
    private OperationFailureReasons failureReason;

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public String toString() {
        return "ReactivateServiceResultWrapper{" +
                "failureReason=" + failureReason +
                "}";
    }
}
