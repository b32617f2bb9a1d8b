/*
 * Pairs a service type with a string attribute map; the same type appears in login responses and
 * inside preference-saving requests.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.Map;

public class ServiceDefinition implements Serializable {

    private String serviceType;
    private Map<String, String> attributes;

    /**
     * Both values are stored by reference, so later changes the caller makes to the map show up
     * here and in any JSON built from it.
     */
    public ServiceDefinition(String serviceType, Map<String, String> attributes) {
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
        return "ServiceDefinition{" +
                "serviceType=" + serviceType +
                ", attributes=" + attributes +
                "}";
    }
}
