package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * A dynamic attribute of a result: a type and its value. Two attributes are equal when their
 * types are, so a set holds one value per type.
 */
public class BClientAttribute implements Serializable {

    private String type;
    private String value;

    public BClientAttribute() {
    }

    public BClientAttribute(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BClientAttribute && String.valueOf(type).equals(String.valueOf(((BClientAttribute) o).type));
    }

    @Override
    public int hashCode() {
        return String.valueOf(type).hashCode();
    }

    @Override
    public String toString() {
        return type + "=" + value;
    }
}
