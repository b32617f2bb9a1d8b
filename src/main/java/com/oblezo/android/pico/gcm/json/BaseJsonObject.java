package com.oblezo.android.pico.gcm.json;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the push message objects: reads values out of a parsed JSON object and writes a
 * collection of such objects as a JSON array.
 */
public abstract class BaseJsonObject {

    /** @return the value under the key as text, or null when the key is absent or null */
    protected String getJsonStringValue(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        return object.optString(key);
    }

    /** @return the array under the key, or null when the key is absent or holds no array */
    protected JSONArray getJsonArrayValue(JSONObject object, String key) {
        if (object == null) {
            return null;
        }
        return object.optJSONArray(key);
    }

    /**
     * @param asArray true to enclose the items in [ ]
     * @return the items' own JSON texts, comma separated
     */
    protected String jsonCollectionStr(Collection<? extends BaseJsonObject> items, boolean asArray)
            throws JSONException {
        StringBuilder str = new StringBuilder();
        if (asArray) {
            str.append("[");
        }
        Iterator<? extends BaseJsonObject> it = items.iterator();
        while (it.hasNext()) {
            str.append(it.next().toJsonString());
            if (it.hasNext()) {
                str.append(",");
            }
        }
        if (asArray) {
            str.append("]");
        }
        return str.toString();
    }

    public abstract JSONObject toJsonObject() throws JSONException;

    public abstract String toJsonString() throws JSONException;
}
