/*
 * Groups an AutoStartupMode with three lists of BCodec values, named cp, cpWifi and cp3G, as a
 * serializable bean with plain getters and setters.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.AutoStartupMode;
import java.io.Serializable;
import java.util.List;

public class BSimplifiedBasicClientConfiguration implements Serializable {

    private AutoStartupMode asm;
    /**
     * The three codec lists are separate references; none is built from another, and each stays
     * null until set.
     */
    private List<BCodec> cp;
    private List<BCodec> cpWifi;
    private List<BCodec> cp3G;

    public AutoStartupMode getAsm() {
        return asm;
    }

    public void setAsm(AutoStartupMode asm) {
        this.asm = asm;
    }

    public List<BCodec> getCp() {
        return cp;
    }

    public void setCp(List<BCodec> cp) {
        this.cp = cp;
    }

    public List<BCodec> getCpWifi() {
        return cpWifi;
    }

    public void setCpWifi(List<BCodec> cpWifi) {
        this.cpWifi = cpWifi;
    }

    public List<BCodec> getCp3G() {
        return cp3G;
    }

    public void setCp3G(List<BCodec> cp3G) {
        this.cp3G = cp3G;
    }

    @Override
    public String toString() {
        // Prints each list through its own toString, so list contents show only as far as BCodec
        // renders them.
        return "BSimplifiedBasicClientConfiguration{" +
                "asm=" + asm +
                ", cp=" + cp +
                ", cpWifi=" + cpWifi +
                ", cp3G=" + cp3G +
                "}";
    }
}
