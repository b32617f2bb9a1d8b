/*
 * Serializable bean pairing a content page type from DistributionEnums (HELP or ABOUT) with a long
 * version, filled through setters. type is null and version is 0 until set, and toString() prints
 * both.
 */
package com.oblezo.ws.hostlynx.services.distribution.client;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import java.io.Serializable;

public class ContentPageDescription implements Serializable {

    private DistributionEnums.ContentPageType type;
    private long version;

    public DistributionEnums.ContentPageType getType() {
        return type;
    }

    public void setType(DistributionEnums.ContentPageType type) {
        this.type = type;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "ContentPageDescription{" +
                "type=" + type +
                ", version=" + version +
                "}";
    }
}
