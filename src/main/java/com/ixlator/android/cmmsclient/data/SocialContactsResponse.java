/*
 * Read-only wrapper for a list of social contacts. Nothing here assigns contacts, so getContacts
 * may return null.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;
import java.util.List;

public class SocialContactsResponse implements Serializable {

    private List<SocialIdentity> contacts;

    public List<SocialIdentity> getContacts() {
        return contacts;
    }

    @Override
    public String toString() {
        return "SocialContactsResponse{" +
                "contacts=" + contacts +
                "}";
    }
}
