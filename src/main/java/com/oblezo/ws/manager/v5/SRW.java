package com.oblezo.ws.manager.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;

/**
 * The signup result as the managers read it: the unique id the CMS gave the user travels as the
 * dynamic attribute "uid".
 */
public class SRW {

    public static final String CMS_UNIQUE_ID = "uid";

    private final SignupResultWrapper result;

    public SRW(SignupResultWrapper result) {
        this.result = result;
    }

    public String getCmsUniqueID() {
        return result.getAttribute(CMS_UNIQUE_ID);
    }
}
