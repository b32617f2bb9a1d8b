/*
 * Describes one allocated resource: its type, an IP address and port, a protocol, an expiration
 * value and a string attribute map.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.Map;

public class ResourceAllocation implements Serializable {

    private String resourceType;
    private String ip;
    /**
     * An int, so a missing port reads as 0 rather than null.
     */
    private int port;
    /**
     * The code fixes no unit for this long; an unset value reads as 0.
     */
    private long allocationExpiration;
    private String protocol;
    private Map<String, String> attributes;

    public String getResourceType() {
        return resourceType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public long getAllocationExpiration() {
        return allocationExpiration;
    }

    public String getProtocol() {
        return protocol;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "ResourceAllocation{" +
                "resourceType=" + resourceType +
                ", ip=" + ip +
                ", port=" + port +
                ", allocationExpiration=" + allocationExpiration +
                ", protocol=" + protocol +
                ", attributes=" + attributes +
                "}";
    }
}
