/*
 * Carries one domain name behind a getter; toString prints it, showing "null" when the field is
 * unset.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class DomainByMDNResponse implements Serializable {

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    @Override
    public String toString() {
        return "DomainByMDNResponse{" +
                "domainName=" + domainName +
                "}";
    }
}
