/*
 * Each call only logs; Crashlytics also keeps setInt keys for later reports.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric's com.crashlytics.android.Crashlytics (not served here): the members the app
 * calls (log, logException, setInt), written to the Android log instead of a crash-report host.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {}

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + " = " + value);
    }
}
