package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class DomainListObject implements Serializable {

    private String domainName;
    private String displayName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "DomainListObject{" +
                "domainName=" + domainName +
                ", displayName=" + displayName +
                "}";
    }
}
