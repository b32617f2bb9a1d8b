package com.oblezo.android.infra;

import android.content.Context;

/**
 * Holds the application context for code that has none of its own (services, receivers, static helpers).
 * PhApp calls init(context, true) at start; screens that may run before it call init(context, false), which only
 * sets the context when none is held yet.
 */
public class AndroidAdapter {

    private static Context context;

    public static void init(Context ctx, boolean replace) {
        if (replace || context == null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    /** @return the application context, or null before init */
    public static Context getContext() {
        return context;
    }
}
