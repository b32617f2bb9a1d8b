/*
 * Serializable result of an authentication call: a boolean outcome and an OperationFailureReasons
 * value, both set through setters. Until set, operationResult is false and failureReason is null,
 * and toString() prints both fields.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

public class BAuthenticateResultWrapper implements Serializable {

    private boolean operationResult;
    private OperationFailureReasons failureReason;

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public String toString() {
        return "BAuthenticateResultWrapper{" +
                "operationResult=" + operationResult +
                ", failureReason=" + failureReason +
                "}";
    }
}
