/*
 * Stores the app's settings in the private SharedPreferences file "prefs", mostly through static
 * getters and setters that each name a fixed key; a getter returns its own default when its key
 * was never written. Per-customer values join the customer id to a key prefix that ends in a dot,
 * so "activated." and cid "42" give "activated.42". Writes go through small put helpers that apply
 * in the background, and a null string removes its key so the getter's default comes back. The
 * connection-policy pair reads and writes Prefs2 instead of this file, and the ring and vibrate
 * getters read the device through RingManager.
 */
package com.oblezo.android.pico.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.c2dm.C2dmCallParams;

/**
 * The app's settings kept across restarts: the account, the app's open state, push state and per-customer choices.
 * Per-customer values are stored under the customer id (cid), "user@domain" or the phone number.
 */
public class Prefs {

    /**
     * Kept apart from Prefs2's file "prefs2"; the strings below are the stored names, so renaming
     * one strands any value saved under the old name.
     */
    private static final String FILE = "prefs";

    private static final String CUSTOMER_ID = "customer_id";
    private static final String LAST_CUSTOMER_ID = "last_customer_id";
    private static final String USERNAME = "username";
    private static final String DOMAIN = "domain";
    private static final String SP_UUID = "sp_uuid";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String LOGIN_PHONE_NUMBER = "login_phone_number";
    private static final String REMEMBER_ME = "remember_me";
    private static final String DEVICE_REGISTRATION_ID = "device_registration_id";
    private static final String PUSH_SERVICE_ENABLED = "push_service_enabled";
    private static final String APP_OPEN = "app_open";
    private static final String RESTART_MODE = "restart_mode";
    private static final String CONNECTION_TYPE = "connection_type";
    private static final String PUSH_MODE = "push_mode";
    private static final String PUSH_MODE_CALL_STATE = "push_mode_call_state";
    private static final String PUSH_VIDEO_ACTIVE = "push_video_active";
    private static final String PUSH_CALL_PARAMS = "push_call_params_";
    private static final String PUSH_MODE_ANSWER_STATE = "push_mode_answer_state";
    private static final String LAST_UPDATE_VERSION_MSG = "last_update_version_msg";
    private static final String DISPLAY_UPDATE_VERSION_MSG = "display_update_version_msg";
    private static final String LAST_QOS_ERROR_MESSAGE_TIME = "last_qos_error_message_time";
    private static final String CHAT_NOTIFICATIONS = "chat_notifications";
    private static final String ENABLE_APPLICATION_ON_MODE_CHANGE = "enable_application_on_mode_change";
    private static final String AUTO_STARTUP_MODE = "auto_startup_mode";
    private static final String ENABLE_AUTO_STARTUP_MODE_CHANGE = "enable_auto_startup_mode_change";
    private static final String OFFLINE_MODE_MAX_COUNTER = "offline_mode_max_counter";
    private static final String IN_CALL_AUDIO_ENGINE_VOLUME = "in_call_audio_engine_volume";
    /**
     * This key and the ones below are only prefixes ending in a dot; the customer id is appended
     * at each use.
     */
    private static final String ACTIVATED = "activated.";
    private static final String UUID = "uuid.";
    private static final String T_AND_C_APPROVED = "t_and_c_approved.";
    private static final String WIFI_DISCLAIMER_APPROVED = "wifi_disclaimer_approved.";
    private static final String SHOW_APP_RATING_MESSAGE = "show_app_rating_message.";
    private static final String APP_RATING_INITIAL_INTERVAL = "app_rating_initial_interval.";
    private static final String APP_RATING_SECONDARY_INTERVAL = "app_rating_secondary_interval.";

    /**
     * Looked up again on every call, so this class keeps no Context or preferences object of its
     * own.
     */
    private static SharedPreferences prefs() {
        return AndroidAdapter.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        // Removing the key instead of storing null makes the getter fall back to its default, for
        // example null for getCustomerId or "" for getLastUpdateVersionMsg.
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    private static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // read right after a write already sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    // customer

    public static String getCustomerId() {
        return prefs().getString(CUSTOMER_ID, null);
    }

    public static void setCustomerId(String cid) {
        putString(CUSTOMER_ID, cid);
    }

    public static void setLastCustomerId(String cid) {
        putString(LAST_CUSTOMER_ID, cid);
    }

    public static boolean isActivated(String cid) {
        // The id is joined to the prefix as text, so a null cid reads and writes the key
        // "activated.null".
        return prefs().getBoolean(ACTIVATED + cid, false);
    }

    public static void setActivated(String cid, boolean activated) {
        putBoolean(ACTIVATED + cid, activated);
    }

    public static String getUUID(String cid) {
        return prefs().getString(UUID + cid, null);
    }

    public static void setUUID(String cid, String uuid) {
        putString(UUID + cid, uuid);
    }

    public static boolean isTAndCApproved(String cid) {
        return prefs().getBoolean(T_AND_C_APPROVED + cid, false);
    }

    public static void setTAndCApproved(String cid, boolean approved) {
        putBoolean(T_AND_C_APPROVED + cid, approved);
    }

    public static boolean isWifiDisclaimerMessageApproved(String cid) {
        return prefs().getBoolean(WIFI_DISCLAIMER_APPROVED + cid, false);
    }

    public static void setWifiDisclaimerMessageApproved(String cid, boolean approved) {
        putBoolean(WIFI_DISCLAIMER_APPROVED + cid, approved);
    }

    /** 0: not yet shown; -1: never again; a time in ms: shown then (negative: the user chose "not now"). */
    public static long getShowAppRatingMessage(String cid) {
        return prefs().getLong(SHOW_APP_RATING_MESSAGE + cid, 0);
    }

    public static void setShowAppRatingMessage(String cid, long value) {
        putLong(SHOW_APP_RATING_MESSAGE + cid, value);
    }

    /** In hours; -1 (the default) means never. */
    public static long getAppRatingInitialMessageInterval(String cid) {
        // Stored as an int but returned widened to long; the stored value stays within int range
        // because the setter takes an int.
        return prefs().getInt(APP_RATING_INITIAL_INTERVAL + cid, -1);
    }

    public static void setAppRatingInitialMessageInterval(String cid, int hours) {
        putInt(APP_RATING_INITIAL_INTERVAL + cid, hours);
    }

    /** In hours; -1 (the default) means never. */
    public static long getAppRatingSecondaryMessageInterval(String cid) {
        return prefs().getInt(APP_RATING_SECONDARY_INTERVAL + cid, -1);
    }

    public static void setAppRatingSecondaryMessageInterval(String cid, int hours) {
        putInt(APP_RATING_SECONDARY_INTERVAL + cid, hours);
    }

    // account

    public static String getUsername() {
        return prefs().getString(USERNAME, null);
    }

    public static void setUserName(String username) {
        putString(USERNAME, username);
    }

    /** @return the account's domain, or null when none is set */
    public static String getDomain() {
        return prefs().getString(DOMAIN, null);
    }

    public static void setDomain(String domain) {
        putString(DOMAIN, domain);
    }

    public static String getSPUuid() {
        return prefs().getString(SP_UUID, null);
    }

    public static void setSPUuid(String uuid) {
        putString(SP_UUID, uuid);
    }

    public static String getAccessToken() {
        return prefs().getString(ACCESS_TOKEN, null);
    }

    public static void setAccessToken(String token) {
        putString(ACCESS_TOKEN, token);
    }

    public static String getLoginPhoneNumber() {
        return prefs().getString(LOGIN_PHONE_NUMBER, null);
    }

    public static void setLoginPhoneNumber(String phoneNumber) {
        putString(LOGIN_PHONE_NUMBER, phoneNumber);
    }

    /**
     * The user's network choice (the index in LOCAL_CONNECTION_POLICY, which the login result's default fills
     * until the user chooses).
     */
    public static ConnectionManager.LocalConnectionPolicy getLocalConnectionPolicy() {
        int i = Prefs2.getInt(Prefs2.PF.LOCAL_CONNECTION_POLICY);
        ConnectionManager.LocalConnectionPolicy[] values = ConnectionManager.LocalConnectionPolicy.values();
        // The stored value is the enum's ordinal, so reordering LocalConnectionPolicy changes what
        // saved choices mean. An index outside the array, such as one left after constants were
        // removed, falls back to AUTOMATIC. With the default 0, this returns the first constant.
        return i >= 0 && i < values.length ? values[i] : ConnectionManager.LocalConnectionPolicy.AUTOMATIC;
    }

    /** The user's choice: kept over the login result's default from now on. */
    public static void setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy policy) {
        Prefs2.setInt(Prefs2.PF.LOCAL_CONNECTION_POLICY, policy.ordinal());
        // The dirty flag is set in the same call, so a user's choice is never stored without it.
        Prefs2.setBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG, true);
    }

    public static boolean getRememberMe() {
        return prefs().getBoolean(REMEMBER_ME, false);
    }

    public static void setRememberMe(boolean rememberMe) {
        putBoolean(REMEMBER_ME, rememberMe);
    }

    public static void setDeviceRegistrationID(String id) {
        putString(DEVICE_REGISTRATION_ID, id);
    }

    public static void setPushServiceEnabled(boolean enabled) {
        putBoolean(PUSH_SERVICE_ENABLED, enabled);
    }

    // state

    /** The stored half of the app's login state: true from a completed login until logout or close. */
    public static boolean isAppOpen() {
        return prefs().getBoolean(APP_OPEN, false);
    }

    public static void setAppOpen(boolean open) {
        putBoolean(APP_OPEN, open);
    }

    public static boolean getRestartMode() {
        return prefs().getBoolean(RESTART_MODE, false);
    }

    public static void setRestartMode(boolean restartMode) {
        putBoolean(RESTART_MODE, restartMode);
    }

    /** A ConnectivityManager.TYPE_* value, -1 for none. */
    public static int getConnectionType() {
        return prefs().getInt(CONNECTION_TYPE, -1);
    }

    public static void setConnectionType(int type) {
        putInt(CONNECTION_TYPE, type);
    }

    // push

    public static boolean getPushMode() {
        return prefs().getBoolean(PUSH_MODE, false);
    }

    public static void setPushMode(boolean pushMode) {
        putBoolean(PUSH_MODE, pushMode);
    }

    public static boolean getPushModeCallState() {
        return prefs().getBoolean(PUSH_MODE_CALL_STATE, false);
    }

    public static void setPushModeCallState(boolean state) {
        putBoolean(PUSH_MODE_CALL_STATE, state);
    }

    /**
     * The call a push announced. localTag and remoteTag are the push server's tags of the call it
     * holds: its own tag is the To tag of that call, the caller's the From tag (RFC 3891 names them
     * so in Replaces).
     * @param timestamp ms since the epoch after which the call can no longer be picked up
     */
    public static void setPushModeCallParams(String callId, String callerId, String localTag, String remoteTag,
            String sipHost, String sipPort, String transportType, long timestamp) {
        // keys and values are parallel arrays walked by index, so their orders must match; here
        // remoteTag goes under "fromTag" and localTag under "toTag". Each entry is stored as
        // PUSH_CALL_PARAMS plus its name, for example "push_call_params_callId", and a null value
        // removes that key.
        String[] keys = {"callId", "callerId", "fromTag", "toTag", "sipHost", "sipPort", "transport"};
        String[] values = {callId, callerId, remoteTag, localTag, sipHost, sipPort, transportType};
        for (int i = 0; i < keys.length; i++)
            putString(PUSH_CALL_PARAMS + keys[i], values[i]);
        // The expiry time is a long, so it is written outside the string loop.
        putLong(PUSH_CALL_PARAMS + "timestamp", timestamp);
    }

    public static C2dmCallParams getPushModeCallParams() {
        SharedPreferences p = prefs();
        // Reads back the keys written by setPushModeCallParams and passes them in the
        // constructor's order: call id, from tag, to tag, caller id, timestamp, host, port,
        // transport. Keys that were never written come back as null, and the timestamp as 0.
        return new C2dmCallParams(p.getString(PUSH_CALL_PARAMS + "callId", null),
                p.getString(PUSH_CALL_PARAMS + "fromTag", null), p.getString(PUSH_CALL_PARAMS + "toTag", null),
                p.getString(PUSH_CALL_PARAMS + "callerId", null), p.getLong(PUSH_CALL_PARAMS + "timestamp", 0),
                p.getString(PUSH_CALL_PARAMS + "sipHost", null), p.getString(PUSH_CALL_PARAMS + "sipPort", null),
                p.getString(PUSH_CALL_PARAMS + "transport", null));
    }

    /** the answer chosen on a push call's notification before the app was up */
    public static void setPushModeAnswerState(IncomingCallActivity.PushState state) {
        // Stored by constant name, so renaming a PushState constant makes an already saved value
        // unreadable.
        putString(PUSH_MODE_ANSWER_STATE, state.name());
    }

    public static IncomingCallActivity.PushState getPushModeAnswerState() {
        // With nothing stored, the name "NONE" is used; valueOf needs the stored name to match a
        // PushState constant exactly.
        return IncomingCallActivity.PushState.valueOf(prefs().getString(PUSH_MODE_ANSWER_STATE, "NONE"));
    }

    public static boolean getPushVideoActive() {
        return prefs().getBoolean(PUSH_VIDEO_ACTIVE, false);
    }

    public static void setPushVideoActive(boolean active) {
        putBoolean(PUSH_VIDEO_ACTIVE, active);
    }

    // misc

    /** @return the last update message, "" when none */
    public static String getLastUpdateVersionMsg() {
        return prefs().getString(LAST_UPDATE_VERSION_MSG, "");
    }

    public static void setLastUpdateVersionMsg(String msg) {
        putString(LAST_UPDATE_VERSION_MSG, msg);
    }

    public static boolean getDisplayUpdateVersionMsg() {
        return prefs().getBoolean(DISPLAY_UPDATE_VERSION_MSG, false);
    }

    public static void setDisplayUpdateVersionMsg(boolean display) {
        putBoolean(DISPLAY_UPDATE_VERSION_MSG, display);
    }

    public static long getLastQosErrorMessageTime() {
        return prefs().getLong(LAST_QOS_ERROR_MESSAGE_TIME, 0);
    }

    public static void setLastQosErrorMessageTime(long time) {
        putLong(LAST_QOS_ERROR_MESSAGE_TIME, time);
    }

    public static boolean getChatNotifications() {
        // Chat notifications default to on: unlike most flags here, the fallback is true.
        return prefs().getBoolean(CHAT_NOTIFICATIONS, true);
    }

    public static boolean getEnableApllicationOnModeChange() {
        return prefs().getBoolean(ENABLE_APPLICATION_ON_MODE_CHANGE, false);
    }

    public static RingManager.DeviceRingState getDeviceRingState() {
        // Not stored in this file; read live from the device's ring setting through RingManager.
        return RingManager.getDeviceRingState(AndroidAdapter.getContext());
    }

    public static RingManager.DeviceVibrateState getDeviceVibrateState() {
        return RingManager.getDeviceVibrateState(AndroidAdapter.getContext());
    }

    public static void setAutoStartupMode(Boolean autoStartup) {
        // Boolean.TRUE.equals turns a null argument into false instead of failing on unboxing.
        putBoolean(AUTO_STARTUP_MODE, Boolean.TRUE.equals(autoStartup));
    }

    public static void setEnableAutoStartupModeChange(Boolean enable) {
        putBoolean(ENABLE_AUTO_STARTUP_MODE_CHANGE, Boolean.TRUE.equals(enable));
    }

    public static void setOfflineModeMaxCounter(int counter) {
        putInt(OFFLINE_MODE_MAX_COUNTER, counter);
    }

    public static void setInCallAudioEngineVolume(int percent) {
        // Stored as given, with no range check.
        putInt(IN_CALL_AUDIO_ENGINE_VOLUME, percent);
    }
}
