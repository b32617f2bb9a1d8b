package com.rest.android.cmsclient.data;

import org.json.JSONException;

/**
 * A request body that writes itself as JSON.
 */
public interface Jsonable {

    String toJsonString() throws JSONException;
}
