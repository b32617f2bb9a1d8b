package com.oblezo.android.pico.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * Keeps the last login result (clrw) across restarts, so that the app can set up its account again without the
 * server (offline login, restart after a crash).
 */
public class OfflineMode {

    private static final String FILE = "offline_mode";
    private static final String CLRW = "clrw";

    private final BCombinedLoginResultWrapper clrw;

    /** @param clrw the result to fall back on when none is stored; may be null */
    public OfflineMode(BCombinedLoginResultWrapper clrw) {
        this.clrw = clrw;
    }

    private static SharedPreferences prefs() {
        return AndroidAdapter.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** @return the stored login result, else the one given to the constructor */
    public BCombinedLoginResultWrapper readClrw() {
        String json = prefs().getString(CLRW, null);
        if (json == null) {
            return clrw;
        }
        return new Gson().fromJson(json, BCombinedLoginResultWrapper.class);
    }

    /** Stores the login result; null forgets the stored one. */
    public void saveClrw(BCombinedLoginResultWrapper result) {
        if (result == null) {
            prefs().edit().remove(CLRW).apply();
        } else {
            prefs().edit().putString(CLRW, new Gson().toJson(result)).apply();
        }
    }
}
