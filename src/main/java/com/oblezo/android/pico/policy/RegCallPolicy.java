package com.oblezo.android.pico.policy;

/**
 * The registration and call policy of the current login, set up again by LoginManager with each login result.
 */
public class RegCallPolicy {
    private static final RegCallPolicy instance = new RegCallPolicy();

    public static RegCallPolicy getInstance() {
        return instance;
    }

    public void init() {
    }
}
