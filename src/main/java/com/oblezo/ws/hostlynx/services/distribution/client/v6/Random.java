package com.oblezo.ws.hostlynx.services.distribution.client.v6;

/**
 * The key table of the REST client token: the token picks one entry by an index computed from the
 * server's authorization token, and the server holds the same table.
 */
public class Random {

    public static final String[] KEY_LIST = new String[50];

    static {
        for (int i = 0; i < KEY_LIST.length; i++) {
            KEY_LIST[i] = "key" + i;
        }
    }
}
