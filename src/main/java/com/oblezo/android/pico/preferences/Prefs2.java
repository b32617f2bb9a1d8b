/*
 * Stores typed settings in the private SharedPreferences file "prefs2" under the name of each enum
 * constant, so the two enums are the list of keys. PF getters cast the constant's default to the
 * type they read, so the default's literal type has to match the getter used: getLong needs a key
 * declared with 0L, not 0. PEF values are kept as text: an enum as "class:constant" through
 * setEnum and getEnum, or an object as JSON with its class name under a second key through
 * setClassJson and getClassJson. The string and enum setters remove the key on null, so the
 * default returns.
 */
package com.oblezo.android.pico.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.Enums;

/**
 * Typed settings kept across restarts of the app. Each PF key carries its default, whose type is the key's type;
 * PEF keys hold an enum value or an object stored as JSON (its class is stored beside it).
 */
public class Prefs2 {

    /**
     * Kept apart from Prefs's file "prefs", so both classes can use the same key names without
     * clashing.
     */
    private static final String FILE = "prefs2";

    public enum PF {
        BLOCKED_NETWORKS(null),
        CMMS_DOMAIN_NAME(null),
        CMMS_LOGGED_IN(false),
        CODECS(null),
        COUNTRY_CODE_BY_LOGIN(null),
        DEVICE_UNIQUE_ID(null),
        FCM_PUSH_TOKEN(null),
        FCM_PUSH_TOKEN_CHECK_TIME(0L),
        FCM_PUSH_TOKEN_NEW(null),
        FIRST_SYNC_FLAG(false),
        GET_SOCIAL_ID(null),
        HOME_AND_GO_ENABLED(false),
        HOME_COUNTRY_MCC(null),
        LAST_DOMAIN_ID(null),
        LAST_TIME_LOGIN(0L),
        LOCAL_CONNECTION_POLICY(0),
        LOCAL_CONNECTION_POLICY_DIRTY_FLAG(false),
        MISSED_CALL_LAST_TIME_SYNC(0L),
        MISSED_CALL_MIN_DURATION_GAP(-1),
        MISSED_CALL_USERNAME(null),
        NUMBER_MANIPULATION_INIT(false),
        NUMBER_MANIPULATION_SELECTED(false),
        NUMBER_MANIPULATION_VISIBLE(false),
        PALTEL_ALLOW_ADDRESSBOOK(false),
        PALTEL_CLEAR_ADDRESSBOOK(false),
        PALTEL_SIGNUP_SCREEN(false),
        PALTEL_VALIDATE_DOMAIN(null),
        PALTEL_VALIDATE_EMAIL(null),
        PALTEL_VALIDATE_LANDLINE(null),
        PALTEL_VALIDATE_MOBILE(null),
        PALTEL_VALIDATE_PASSKEY(null),
        PEERLESS_LAST_ERROR_CODE(-1),
        PEERLESS_LAST_TIME_LOGIN(0L),
        PEERLESS_NLP(false),
        PEERLESS_SYNC_NEW_MUC(false),
        PELEPHONE_IN_DIALPAD_BUTTON_ENABLED(false),
        PELEPHONE_IN_ENABLED(false),
        PELEPHONE_USERNAME(null),
        PUSH_CALL_IN_FOREGROUND(false),
        RECENTS_CALLS_STATE(0),
        RESTART_MODE_WITH_SILENT_LOGIN(false),
        SECOND_RESTART_MODE_WITH_SILENT_LOGIN(false),
        SHOW_IN_TUTORIAL_FOR_VERSION(null),
        SIP_DISPLAYNAME(null),
        SIP_PROXY_DOMAIN(null),
        SIP_PROXY_IP(null),
        SIP_PROXY_PORT(null),
        SIP_PROXY_TRANSPORT(null),
        SIP_USERNAME(null),
        SIP_USER_ID(null),
        SIP_USER_PASS(null),
        STUN_ENABLED(false),
        SYNC_FLAG(false),
        UPC_DOMAIN(null),
        UPC_T_AND_C(false),
        VOCA_ENABLED(false),
        XMPP_DOMAIN(null),
        XMPP_LOCAL_USERNAME(null);

        /**
         * Its runtime type decides which getter the key works with: Boolean, String, Integer or
         * Long; a null default suits only the string getter.
         */
        final Object defaultValue;

        PF(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public enum PEF {
        VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN(Enums.BooleanExtended.NOT_INITIALIZE),
        VIDEO_SETTING(null),
        STUN_SETTING(null),
        START_FRAGMENT_STATE(com.oblezo.android.pico.fragments.StartFragment.StartFragmentState.DIALPAD),
        EMERGENCY_CALLS_LAST_LOCATION(null);

        /**
         * An enum constant or null, returned by getEnum when nothing readable is stored; keys used
         * through the JSON methods keep null.
         */
        final Enum<?> defaultValue;

        PEF(Enum<?> defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private static SharedPreferences prefs() {
        return AndroidAdapter.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(PF key) {
        // The constant's name, such as "CMMS_LOGGED_IN", is the stored key; with nothing stored,
        // the declared default (false for that key) is returned.
        return prefs().getBoolean(key.name(), (Boolean) key.defaultValue);
    }

    public static void setBoolean(PF key, boolean value) {
        prefs().edit().putBoolean(key.name(), value).apply();
    }

    public static String getString(PF key) {
        return prefs().getString(key.name(), (String) key.defaultValue);
    }

    /** A null value removes the key, so that getString gives the default again. */
    public static void setString(PF key, String value) {
        if (value == null) {
            prefs().edit().remove(key.name()).apply();
        } else {
            prefs().edit().putString(key.name(), value).apply();
        }
    }

    public static int getInt(PF key) {
        return prefs().getInt(key.name(), (Integer) key.defaultValue);
    }

    public static void setInt(PF key, int value) {
        prefs().edit().putInt(key.name(), value).apply();
    }

    public static long getLong(PF key) {
        // Needs a Long default, such as the 0L literals given in PF.
        return prefs().getLong(key.name(), (Long) key.defaultValue);
    }

    public static void setLong(PF key, long value) {
        prefs().edit().putLong(key.name(), value).apply();
    }

    /** @return the stored value, or the key's default (null for most keys) when none is stored */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T getEnum(PEF key) {
        String stored = prefs().getString(key.name(), null);
        if (stored == null) {
            return (T) key.defaultValue;
        }
        // Splits at the first colon. For START_FRAGMENT_STATE set to DIALPAD, the stored text is
        // "com.oblezo.android.pico.fragments.StartFragment$StartFragmentState:DIALPAD", with the
        // nested class in the $ form that Class.forName accepts.
        int sep = stored.indexOf(':');
        try {
            Class cls = Class.forName(stored.substring(0, sep));
            return (T) Enum.valueOf(cls, stored.substring(sep + 1));
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            return (T) key.defaultValue;
        }
    }

    public static void setEnum(PEF key, Enum<?> value) {
        if (value == null) {
            prefs().edit().remove(key.name()).apply();
        } else {
            // getDeclaringClass gives the enum type itself even for a constant with its own body,
            // so getEnum calls valueOf on the right class.
            prefs().edit().putString(key.name(), value.getDeclaringClass().getName() + ":" + value.name()).apply();
        }
    }

    /** @return the object stored by setClassJson, or null */
    public static Object getClassJson(PEF key) {
        // Both halves are needed: the class name picks the type Gson builds and the JSON gives its
        // fields, so either one missing gives null.
        String cls = prefs().getString(key.name() + ".class", null);
        String json = prefs().getString(key.name(), null);
        if (cls == null || json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, Class.forName(cls));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static void setClassJson(PEF key, Object value) {
        // Both keys are written in one edit, so the class name and the JSON are saved together.
        prefs().edit().putString(key.name() + ".class", value.getClass().getName())
                .putString(key.name(), new Gson().toJson(value)).apply();
    }

    public static String getSimID() {
        // Kept under the fixed key "SIM_ID", outside the PF list, with null as its default.
        return prefs().getString("SIM_ID", null);
    }

    public static void setSimID(String simId) {
        if (simId == null) {
            prefs().edit().remove("SIM_ID").apply();
        } else {
            prefs().edit().putString("SIM_ID", simId).apply();
        }
    }
}
