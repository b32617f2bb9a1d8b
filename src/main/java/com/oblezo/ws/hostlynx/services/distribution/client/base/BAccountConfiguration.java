/*
 * Serializable bean holding a BSipConfiguration and a BConfigurationVisibility, each with a getter
 * and setter and each null until set. It is the type of the acc field of
 * BCombinedLoginResultWrapper, and toString() includes both.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

public class BAccountConfiguration implements Serializable {

    private BSipConfiguration sc;
    private BConfigurationVisibility fv;

    public BSipConfiguration getSc() {
        return sc;
    }

    public void setSc(BSipConfiguration sc) {
        this.sc = sc;
    }

    public BConfigurationVisibility getFv() {
        return fv;
    }

    public void setFv(BConfigurationVisibility fv) {
        this.fv = fv;
    }

    @Override
    public String toString() {
        return "BAccountConfiguration{" +
                "sc=" + sc +
                ", fv=" + fv +
                "}";
    }
}
