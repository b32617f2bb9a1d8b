/*
 * Wraps a string map so that CmmsManager.sendAttribute can send it. The JSON has the single key
 * attributes, holding the map, as in {"attributes":{"k":"v"}}.
 */
package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;
import com.rest.android.cmsclient.data.Jsonable;
import java.io.Serializable;
import java.util.Map;

public class CmmsAttributes implements Jsonable, Serializable {

    private Map<String, String> attributes;

    public CmmsAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "CmmsAttributes{" +
                "attributes=" + attributes +
                "}";
    }
}
