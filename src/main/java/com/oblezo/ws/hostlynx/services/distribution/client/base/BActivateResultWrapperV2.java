/*
 * Serializable result of an activation call: a boolean outcome and a unique user identifier
 * string, both set through setters. Until they are set, operationResult is false and the
 * identifier is null, so an unfilled instance reports false and null. toString() prints both.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

public class BActivateResultWrapperV2 implements Serializable {

    private boolean operationResult;
    private String uniqueUserIdentifier;

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public String getUniqueUserIdentifier() {
        return uniqueUserIdentifier;
    }

    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        this.uniqueUserIdentifier = uniqueUserIdentifier;
    }

    @Override
    public String toString() {
        return "BActivateResultWrapperV2{" +
                "operationResult=" + operationResult +
                ", uniqueUserIdentifier=" + uniqueUserIdentifier +
                "}";
    }
}
