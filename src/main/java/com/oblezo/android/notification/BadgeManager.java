package com.oblezo.android.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;

/**
 * Launcher badges: the count shown on one of the app's launcher entries (the key names the entry,
 * an activity of the app's package). Counts are kept and told to the launcher with the badge
 * broadcast launchers listen to.
 */
public class BadgeManager {

    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String PREFS = "badges";

    public static synchronized void setPackageBadge(String key, int count) {
        Context context = AndroidAdapter.getContext();
        prefs(context).edit().putInt(key, count).apply();
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", context.getPackageName() + "." + key);
        context.sendBroadcast(intent);
    }

    public static synchronized void resetPackageBadge(String key) {
        setPackageBadge(key, 0);
    }

    public static synchronized void resetAllBadges() {
        for (String key : prefs(AndroidAdapter.getContext()).getAll().keySet()) {
            resetPackageBadge(key);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
