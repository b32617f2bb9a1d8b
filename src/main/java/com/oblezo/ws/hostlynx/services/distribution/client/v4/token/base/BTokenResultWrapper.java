/*
 * Returns the result of DistributionHessianClientTokenService.getToken as a serializable bean: the
 * string at, the int af and a failure reason.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import java.io.Serializable;

public class BTokenResultWrapper implements Serializable {

    private String at;
    /**
     * af is a primitive int, so it reads 0 when never set, which a reader cannot tell apart from a
     * real 0.
     */
    private int af;
    private OperationFailureReasons fr;

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public int getAf() {
        return af;
    }

    public void setAf(int af) {
        this.af = af;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    @Override
    public String toString() {
        return "BTokenResultWrapper{" +
                "at=" + at +
                ", af=" + af +
                ", fr=" + fr +
                "}";
    }
}
