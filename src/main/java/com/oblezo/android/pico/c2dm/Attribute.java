/*
 * Holds one name/value pair, built either from a JSON object or from two strings, and written back
 * to the same two-key JSON form.
 */
package com.oblezo.android.pico.c2dm;

import com.oblezo.android.pico.gcm.json.BaseJsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One name/value attribute of a push message ({"name": ..., "value": ...}).
 */
public class Attribute extends BaseJsonObject implements Serializable {

    private final String name;
    private final String value;

    public Attribute(JSONObject object) {
        this.name = getJsonStringValue(object, "name");
        this.value = getJsonStringValue(object, "value");
    }

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null name or value is left out of
        // the JSON.
        obj.put("name", name);
        obj.put("value", value);
        return obj;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // A null part prints as "null", e.g. "ring=null".
        return name + "=" + value;
    }
}
