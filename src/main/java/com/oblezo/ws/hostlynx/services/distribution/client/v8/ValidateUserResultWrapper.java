/*
 * Returns a user validation outcome as a serializable bean: a success flag, a list of mobile
 * numbers, a failure reason and the int gec.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import java.io.Serializable;
import java.util.List;

public class ValidateUserResultWrapper implements Serializable {

    /**
     * operationResult and failureReason are set separately, so nothing here forces a true result
     * to come with NONE or a false result to come with a reason.
     */
    private boolean operationResult;
    private List<String> mobileNumbers;
    private OperationFailureReasons failureReason;
    /**
     * gec is a primitive int and reads 0 when never set.
     */
    private int gec;

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public List<String> getMobileNumbers() {
        return mobileNumbers;
    }

    /**
     * Keeps the caller's list reference, so null and an empty list stay distinct.
     */
    public void setMobileNumbers(List<String> mobileNumbers) {
        this.mobileNumbers = mobileNumbers;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    public int getGec() {
        return gec;
    }

    public void setGec(int gec) {
        this.gec = gec;
    }

    @Override
    public String toString() {
        return "ValidateUserResultWrapper{" +
                "operationResult=" + operationResult +
                ", mobileNumbers=" + mobileNumbers +
                ", failureReason=" + failureReason +
                ", gec=" + gec +
                "}";
    }
}
