/*
 * Serializable bean of five values: cdc and pr as strings, pt and ptm as ints, and a configuration
 * string, each with a getter and setter. The ints default to 0 and the strings to null until set,
 * and toString() prints all five.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

public class BCodec implements Serializable {

    private String cdc;
    private int pt;
    private int ptm;
    private String pr;
    private String configuration;

    public String getCdc() {
        return cdc;
    }

    public void setCdc(String cdc) {
        this.cdc = cdc;
    }

    public int getPt() {
        return pt;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    public int getPtm() {
        return ptm;
    }

    public void setPtm(int ptm) {
        this.ptm = ptm;
    }

    public String getPr() {
        return pr;
    }

    public void setPr(String pr) {
        this.pr = pr;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return "BCodec{" +
                "cdc=" + cdc +
                ", pt=" + pt +
                ", ptm=" + ptm +
                ", pr=" + pr +
                ", configuration=" + configuration +
                "}";
    }
}
