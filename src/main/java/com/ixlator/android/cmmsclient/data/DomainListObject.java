/*
 * Pairs a domain name with a display name; both are read-only strings that stay null unless filled
 * by deserialization, and toString prints both.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class DomainListObject implements Serializable {

    private String domainName;
    private String displayName;

    public String getDomainName() {
        return domainName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "DomainListObject{" +
                "domainName=" + domainName +
                ", displayName=" + displayName +
                "}";
    }
}
