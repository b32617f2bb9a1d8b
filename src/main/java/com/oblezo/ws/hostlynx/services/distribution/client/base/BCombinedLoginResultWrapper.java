/*
 * Holds the result of a combined login. It is filled either through setters or from a JSONObject
 * that Gson maps onto a temporary instance by field name, after which each field is copied over.
 * getAttribute() looks up the value for a type in the da set, and toString() prints every field.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Set;

/**
 * The whole client configuration a combined login returns: the token, keep-alive settings,
 * version-update hints, codecs, the SIP account and the dynamic attributes (da).
 * The JSON form uses the same short field names.
 */
public class BCombinedLoginResultWrapper implements Serializable {

    private String at;
    private OperationFailureReasons fr;
    private boolean eka;
    private int kasi;
    private boolean cu;
    private boolean ua;
    private String ul;
    private String uvfi;
    private BSimplifiedBasicClientConfiguration cc;
    private BAccountConfiguration acc;
    private Set<BClientAttribute> da;

    public BCombinedLoginResultWrapper() {
    }

    /**
     * Gson matches JSON keys to the field names as declared, so a key must be spelled exactly as
     * at or kasi is to be read. A missing key leaves the default of null, false or 0.
     */
    public BCombinedLoginResultWrapper(JSONObject json) {
        // Gson cannot fill this instance, so a second one is parsed and its fields are copied one
        // by one; a field added to the class must also be copied here or it stays at its default.
        BCombinedLoginResultWrapper w = new Gson().fromJson(json.toString(), BCombinedLoginResultWrapper.class);
        at = w.at;
        fr = w.fr;
        eka = w.eka;
        kasi = w.kasi;
        cu = w.cu;
        ua = w.ua;
        ul = w.ul;
        uvfi = w.uvfi;
        cc = w.cc;
        acc = w.acc;
        // The set holds BClientAttribute, whose equality compares type only, so a type repeated in
        // the JSON array is kept once.
        da = w.da;
    }

    /**
     * The value of the first dynamic attribute of the given type, or null.
     */
    public String getAttribute(String type) {
        // A null set or a null type gives null rather than an exception.
        if (da == null || type == null) {
            return null;
        }
        // A linear scan with case-sensitive equals: with da {lang=en}, type "lang" gives "en" and
        // "Lang" gives null.
        for (BClientAttribute attr : da) {
            if (type.equals(attr.getType())) {
                return attr.getValue();
            }
        }
        return null;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public boolean isEka() {
        return eka;
    }

    public void setEka(boolean eka) {
        this.eka = eka;
    }

    public int getKasi() {
        return kasi;
    }

    public void setKasi(int kasi) {
        this.kasi = kasi;
    }

    public boolean isCu() {
        return cu;
    }

    public void setCu(boolean cu) {
        this.cu = cu;
    }

    public boolean isUa() {
        return ua;
    }

    public void setUa(boolean ua) {
        this.ua = ua;
    }

    public String getUl() {
        return ul;
    }

    public void setUl(String ul) {
        this.ul = ul;
    }

    public String getUvfi() {
        return uvfi;
    }

    public void setUvfi(String uvfi) {
        this.uvfi = uvfi;
    }

    public BSimplifiedBasicClientConfiguration getCc() {
        return cc;
    }

    public void setCc(BSimplifiedBasicClientConfiguration cc) {
        this.cc = cc;
    }

    public BAccountConfiguration getAcc() {
        return acc;
    }

    public void setAcc(BAccountConfiguration acc) {
        this.acc = acc;
    }

    /**
     * Returns the stored set itself, so changes a caller makes to it change this object.
     */
    public Set<BClientAttribute> getDa() {
        return da;
    }

    public void setDa(Set<BClientAttribute> da) {
        this.da = da;
    }

    @Override
    public String toString() {
        // The label reads CombinedLoginResultWrapper, without the B of the class name.
        return "CombinedLoginResultWrapper{at=" + at + ", fr=" + fr + ", eka=" + eka + ", kasi=" + kasi +
                ", cu=" + cu + ", ua=" + ua + ", ul=" + ul + ", uvfi=" + uvfi + ", cc=" + cc + ", acc=" + acc +
                ", da=" + da + "}";
    }
}
