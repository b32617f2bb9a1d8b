package com.rest.android.cmsclient.data;

import org.json.JSONObject;

/**
 * The JSON body of an error reply: {"errorCode": n, "description": "..."}. A reply without a
 * JSON body reads as the generic error 27.
 */
public class ErrorResponse {

    private final int errorCode;
    private final String description;

    public ErrorResponse(JSONObject json) {
        errorCode = json != null ? json.optInt("errorCode", 27) : 27;
        description = json != null ? json.optString("description", null) : null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "{errorCode=" + errorCode + ", description=" + description + "}";
    }
}
