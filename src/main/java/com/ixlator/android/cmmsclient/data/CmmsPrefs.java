package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the CMMS client keeps between runs: credentials, domain, the chosen server, the last
 * configuration version and validation request, and the address-book character filter.
 */
public class CmmsPrefs {

    private static final String PREFS_NAME = "CmmsPrefs";
    private static final String CHARACTER_FILTER = "characterFilter";

    private final SharedPreferences prefs;

    public CmmsPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public String getCharacterFilter() {
        return prefs.getString(CHARACTER_FILTER, null);
    }

    public void setCharacterFilter(String filter) {
        putString(CHARACTER_FILTER, filter);
    }
}
