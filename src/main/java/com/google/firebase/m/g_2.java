package com.google.firebase.m;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers in SharedPreferences when the last heartbeat of each SDK, and the last global one,
 * was sent. A heartbeat is due when none was stored or the stored one is at least a day old; a due
 * heartbeat is stored at once, so the next check within a day answers false.
 */
class g_2 {
    private static final String GLOBAL = "fire-global";
    private static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
    private static final long HEARTBEAT_PERIOD = 86400000L;
    private static g_2 instance;
    private final SharedPreferences preferences;

    private g_2(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static synchronized g_2 a(Context context) {
        if (instance == null) {
            instance = new g_2(context);
        }
        return instance;
    }

    synchronized boolean d(String sdk, long millis) {
        if (preferences.contains(sdk) && millis - preferences.getLong(sdk, -1) < HEARTBEAT_PERIOD) {
            return false;
        }
        preferences.edit().putLong(sdk, millis).apply();
        return true;
    }

    synchronized boolean c(long millis) {
        return d(GLOBAL, millis);
    }
}
