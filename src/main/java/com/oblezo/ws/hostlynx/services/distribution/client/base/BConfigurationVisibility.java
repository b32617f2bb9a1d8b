/*
 * Holds seven FieldVisibilityStatus values as a serializable bean, with a getter and a setter for
 * each and a toString that prints all seven. No field gets a default beyond null, and no setter
 * checks its argument. A caller that reads a getter must therefore handle null for any value that
 * was never set.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import java.io.Serializable;

public class BConfigurationVisibility implements Serializable {

    /**
     * Each of the seven fields stays null until its setter runs, and nothing in the class ties one
     * field's value to another's.
     */
    private FieldVisibilityStatus uv;
    private FieldVisibilityStatus anv;
    private FieldVisibilityStatus apv;
    private FieldVisibilityStatus dnv;
    private FieldVisibilityStatus ssav;
    private FieldVisibilityStatus sspv;
    private FieldVisibilityStatus sstv;

    public FieldVisibilityStatus getUv() {
        return uv;
    }

    public void setUv(FieldVisibilityStatus uv) {
        this.uv = uv;
    }

    public FieldVisibilityStatus getAnv() {
        return anv;
    }

    public void setAnv(FieldVisibilityStatus anv) {
        this.anv = anv;
    }

    public FieldVisibilityStatus getApv() {
        return apv;
    }

    public void setApv(FieldVisibilityStatus apv) {
        this.apv = apv;
    }

    public FieldVisibilityStatus getDnv() {
        return dnv;
    }

    public void setDnv(FieldVisibilityStatus dnv) {
        this.dnv = dnv;
    }

    public FieldVisibilityStatus getSsav() {
        return ssav;
    }

    public void setSsav(FieldVisibilityStatus ssav) {
        this.ssav = ssav;
    }

    public FieldVisibilityStatus getSspv() {
        return sspv;
    }

    public void setSspv(FieldVisibilityStatus sspv) {
        this.sspv = sspv;
    }

    public FieldVisibilityStatus getSstv() {
        return sstv;
    }

    public void setSstv(FieldVisibilityStatus sstv) {
        this.sstv = sstv;
    }

    @Override
    public String toString() {
        // Prints every field by name in declaration order, showing the enum constant name, or null
        // for an unset value.
        return "BConfigurationVisibility{" +
                "uv=" + uv +
                ", anv=" + anv +
                ", apv=" + apv +
                ", dnv=" + dnv +
                ", ssav=" + ssav +
                ", sspv=" + sspv +
                ", sstv=" + sstv +
                "}";
    }
}
