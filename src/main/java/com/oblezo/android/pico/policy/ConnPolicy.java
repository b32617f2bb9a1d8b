package com.oblezo.android.pico.policy;

/**
 * A connection policy as LoginManager.setConnPolicy takes it: which networks the server allows for VoIP.
 */
public class ConnPolicy {
}
