package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers in SharedPreferences when the last heartbeat of each SDK, and the last global one,
 * was sent. A heartbeat is due when none was stored or the stored one is at least a day old; a due
 * heartbeat is stored at once, so the next check within a day answers false.
 */
class HeartBeatStorage {
    private static final String GLOBAL = "fire-global";
    private static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
    private static final long HEARTBEAT_PERIOD = 86400000L;
    private static HeartBeatStorage instance;
    private final SharedPreferences preferences;

    private HeartBeatStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static synchronized HeartBeatStorage getInstance(Context context) {
        if (instance == null) {
            instance = new HeartBeatStorage(context);
        }
        return instance;
    }

    synchronized boolean shouldSendSdkHeartBeat(String sdk, long millis) {
        if (preferences.contains(sdk) && millis - preferences.getLong(sdk, -1) < HEARTBEAT_PERIOD) {
            return false;
        }
        preferences.edit().putLong(sdk, millis).apply();
        return true;
    }

    synchronized boolean shouldSendGlobalHeartBeat(long millis) {
        return shouldSendSdkHeartBeat(GLOBAL, millis);
    }
}
