/*
 * Describes one resource allocated to the client: a type, an address given as ip and port, a
 * protocol, an expiration and extra attributes. All six values are fixed by the constructor and
 * read through getters.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;
import java.util.Map;

public class CmmsApiResourceAllocation implements Serializable {

    private String resourceType;
    private String ip;
    /**
     * An int kept as given; nothing restricts it to the valid port range.
     */
    private int port;
    /**
     * A long with no unit fixed by this class.
     */
    private long allocationExpiration;
    private String protocol;
    /**
     * Attributes that belong to this allocation alone, separate from the login-wide map in
     * CmmsApiLoginResponse.
     */
    private Map<String, String> attributes;

    public CmmsApiResourceAllocation(String resourceType, String ip, int port, long allocationExpiration, String protocol, Map<String, String> attributes) {
        this.resourceType = resourceType;
        this.ip = ip;
        this.port = port;
        this.allocationExpiration = allocationExpiration;
        this.protocol = protocol;
        this.attributes = attributes;
    }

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
        return "CmmsApiResourceAllocation{" +
                "resourceType=" + resourceType +
                ", ip=" + ip +
                ", port=" + port +
                ", allocationExpiration=" + allocationExpiration +
                ", protocol=" + protocol +
                ", attributes=" + attributes +
                "}";
    }
}
