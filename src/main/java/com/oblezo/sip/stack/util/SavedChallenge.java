package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.message.auth.DigestChallenge;

/**
 * A Digest challenge kept for a realm, with the cnonce and nonce count of the credentials built
 * for it (RFC 2617 §3.2.2).
 */
class SavedChallenge {
    private final boolean proxy;
    private final DigestChallenge challenge;
    private final String cnonce;
    private long nc;
    private boolean updateEnabled;

    SavedChallenge(boolean proxy, DigestChallenge challenge, String cnonce, long nc) {
        this.proxy = proxy;
        this.challenge = challenge;
        this.cnonce = cnonce;
        this.nc = nc;
    }

    DigestChallenge getChallenge() {
        return challenge;
    }

    String getCNonce() {
        return cnonce;
    }

    /**
     * The count for the next credential: the first one sent carries 1.
     */
    synchronized long getNextNC() {
        return ++nc;
    }

    boolean isProxy() {
        return proxy;
    }

    /**
     * Whether a new challenge for this realm may replace this one.
     */
    boolean isUpdateEnabled() {
        return updateEnabled;
    }

    void setUpdateEnabled() {
        updateEnabled = true;
    }

    public String toString() {
        return (proxy ? "proxy " : "") + challenge + " cnonce=" + cnonce + " nc=" + nc
                + (updateEnabled ? " update enabled" : "");
    }
}
