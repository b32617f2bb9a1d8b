package com.oblezo.android.pico.policy;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * The call rules of the login result, built by LoginManager once the server's codecs are set.
 */
public class CallPolicy {
    private final BCombinedLoginResultWrapper clrw;

    public CallPolicy(BCombinedLoginResultWrapper clrw) {
        this.clrw = clrw;
    }
}
