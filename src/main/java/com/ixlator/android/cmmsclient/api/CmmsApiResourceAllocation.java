package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;
import java.util.Map;

public class CmmsApiResourceAllocation implements Serializable {

    private String resourceType;
    private String ip;
    private int port;
    private long allocationExpiration;
    private String protocol;
    private Map<String, String> attributes;

    public CmmsApiResourceAllocation() {
    }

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

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getAllocationExpiration() {
        return allocationExpiration;
    }

    public void setAllocationExpiration(long allocationExpiration) {
        this.allocationExpiration = allocationExpiration;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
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
