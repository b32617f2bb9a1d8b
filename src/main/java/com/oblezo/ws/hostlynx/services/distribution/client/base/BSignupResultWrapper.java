/*
 * Holds the outcome of a signup call: two token strings, a success flag, a failure reason and a
 * set of dynamic type/value attributes. getAttribute, setAttribute and removeAttribute look
 * attributes up by type. They accept sets whose elements are either BClientAttribute objects or
 * HashMaps keyed by "type" and "value". The attribute set starts null and is created lazily by
 * addDa or setAttribute, while setDa stores the caller's set reference as given.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BSignupResultWrapper implements Serializable {

    public BSignupResultWrapper() {
    }

    private String at;
    private String st;
    private boolean or;
    private OperationFailureReasons fr;
    /**
     * Starts null; every attribute lookup treats a null or empty set as holding no attributes.
     */
    private Set<BClientAttribute> da;

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public Set<BClientAttribute> getDa() {
        return Collections.unmodifiableSet(da);
    }

    public void setDa(Set<BClientAttribute> da) {
        this.da = da;
    }

    /**
     * Adds without checking the type, so two entries with one type can coexist, and getAttribute
     * then returns whichever the set yields first.
     */
    public void addDa(BClientAttribute ba) {
        if (da == null) {
            da = new HashSet<BClientAttribute>();
        }

        da.add(ba);
    }

    public String getAttribute(String attributeType) {
        if (da == null || attributeType == null || da.isEmpty()) {
            return null;
        }

        // Deserialized sets may hold raw maps instead of BClientAttribute objects
        if (da instanceof HashSet) {
            // Casting through the raw Set lets elements be read as Object, so raw map elements
            // reach the instanceof checks instead of failing a BClientAttribute cast in the loop.
            for (Object obj : (HashSet<Object>) (Set) da) {
                if (obj instanceof HashMap) {
                    HashMap<String, String> map = (HashMap<String, String>) obj;
                    if (map.get("type").equals(attributeType)) {
                        return map.get("value");
                    }
                } else
                if (obj instanceof BClientAttribute) {
                    BClientAttribute attr = (BClientAttribute) obj;
                    if (attr.getType().equals(attributeType)) {
                        return attr.getValue();
                    }
                }
            }
        } else {
            // Sets other than HashSet are iterated as holding only BClientAttribute elements.
            for (BClientAttribute attr : da) {
                if (attr.getType().equals(attributeType)) {
                    return attr.getValue();
                }
            }
        }

        return null;
    }

    public void setAttribute(String attributeType, String attributeValue) {
        if (attributeType != null && attributeValue != null) {
            if (da == null) da = new HashSet();
            BClientAttribute attr = new BClientAttribute(attributeType, attributeValue);
            // Removing an equal entry first makes the newly built object the one stored, because
            // add keeps an existing equal element in place.
            if (da.contains(attr))  da.remove(attr);
            da.add(attr);
        }
    }

    public void removeAttribute(String attributeType) {
        if (this.da == null || attributeType == null || this.da.isEmpty()) {
            return;
        }

        // Deserialized sets may hold raw maps instead of BClientAttribute objects
        if (this.da instanceof HashSet) {
            // Same two-form scan as getAttribute; only the first matching entry is removed.
            for (Object obj : (HashSet<Object>) (Set) this.da) {
                if (obj instanceof HashMap) {
                    HashMap<String, String> map = (HashMap<String, String>) obj;
                    if (map.get("type").equals(attributeType)) {
                        ((HashSet) this.da).remove(map);
                        // Leaving the loop right after the removal keeps the iterator from
                        // throwing ConcurrentModificationException on its next step.
                        break;
                    }
                } else
                if (obj instanceof BClientAttribute) {
                    BClientAttribute attr = (BClientAttribute) obj;
                    if (attr.getType().equals(attributeType)) {
                        ((HashSet) this.da).remove(attr);
                        break;
                    }
                }
            }
        } else {
            for (BClientAttribute attr : this.da) {
                if (attr.getType().equals(attributeType)) {
                    this.da.remove(attr);
                    break;
                }
            }
        }
    }

    @Override
    public String toString() {
        // Appends the set's own string form, so an unset set prints as dynamicAttributes=null.
        return "SignupResultWrapper{" +
                "authorizationToken='" + at + '\'' +
                ", serverToken='" + st + '\'' +
                ", operationResult=" + or +
                ", failureReason=" + fr +
                ", dynamicAttributes=" + da +
                '}';
    }
}
