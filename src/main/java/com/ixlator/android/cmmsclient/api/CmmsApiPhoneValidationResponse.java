package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;
import java.util.Map;

/**
 * The outcome of a phone validation request: its id, to be sent back with the PIN, and the
 * server's attributes (validation type, whether the application is installed already).
 */
public class CmmsApiPhoneValidationResponse implements Serializable {

    public static final String ALREADY_INSTALLED = "com.ixlator.cmms.application.already.installed";

    private final String requestId;
    private final Map<String, String> attributes;

    public CmmsApiPhoneValidationResponse(String requestId, Map<String, String> attributes) {
        this.requestId = requestId;
        this.attributes = attributes;
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public boolean isAlreadyInstalled() {
        return attributes != null && Boolean.parseBoolean(attributes.get(ALREADY_INSTALLED));
    }

    @Override
    public String toString() {
        return "CmmsApiPhoneValidationResponse{requestId=" + requestId + ", attributes=" + attributes + "}";
    }
}
