/*
 * Holds five strings, the int ssp and a TransportType as a serializable bean with plain getters
 * and setters. Its field names match those of BConfigurationVisibility with a trailing v dropped,
 * for example un and uv, and ssa and ssav.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.mvutil.enums.TransportType;
import java.io.Serializable;

public class BSipConfiguration implements Serializable {

    private String ssa;
    /**
     * ssp is a primitive int, so an unset value reads as 0 rather than null.
     */
    private int ssp;
    private String un;
    private String an;
    private String ap;
    private String dn;
    private TransportType sst;

    public String getSsa() {
        return ssa;
    }

    public void setSsa(String ssa) {
        this.ssa = ssa;
    }

    public int getSsp() {
        return ssp;
    }

    public void setSsp(int ssp) {
        this.ssp = ssp;
    }

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public TransportType getSst() {
        return sst;
    }

    public void setSst(TransportType sst) {
        this.sst = sst;
    }

    @Override
    public String toString() {
        // Prints all seven fields in declaration order as plain text.
        return "BSipConfiguration{" +
                "ssa=" + ssa +
                ", ssp=" + ssp +
                ", un=" + un +
                ", an=" + an +
                ", ap=" + ap +
                ", dn=" + dn +
                ", sst=" + sst +
                "}";
    }
}
