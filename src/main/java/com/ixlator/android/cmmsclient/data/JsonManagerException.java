package com.ixlator.android.cmmsclient.data;

import com.rest.android.cmsclient.data.ErrorResponse;
import com.rest.android.cmsclient.data.SpecialType;

import org.json.JSONObject;

/**
 * A failed CMMS request. The error codes are those of the CMS REST client; an error reply also
 * keeps its HTTP status.
 */
public class JsonManagerException extends com.rest.android.cmsclient.data.JsonManagerException {

    public JsonManagerException(String msg) {
        super(msg);
    }

    public JsonManagerException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public JsonManagerException(String msg, SpecialType type) {
        super(msg, type);
    }

    public JsonManagerException(int httpCode, JSONObject body, String responseMessage) {
        super(httpCode, new ErrorResponse(body));
    }

    public int getHttpCode() {
        return httpStatusCode;
    }
}
