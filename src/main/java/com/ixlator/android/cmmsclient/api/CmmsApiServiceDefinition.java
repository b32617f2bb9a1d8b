/*
 * A service type string paired with its attribute map; both are stored as passed and returned by
 * reference.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;
import java.util.Map;

public class CmmsApiServiceDefinition implements Serializable {

    private String serviceType;
    private Map<String, String> attributes;

    public CmmsApiServiceDefinition(String serviceType, Map<String, String> attributes) {
        this.serviceType = serviceType;
        this.attributes = attributes;
    }

    public String getServiceType() {
        return serviceType;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "CmmsApiServiceDefinition{" +
                "serviceType=" + serviceType +
                ", attributes=" + attributes +
                "}";
    }
}
