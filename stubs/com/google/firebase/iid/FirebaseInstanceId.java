/*
 * Tokens come synchronously from local storage and are never null; firebase-iid's getToken can
 * return null until its server answers.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceId: getInstance().getToken()
 * gives a push token made once per install and kept in SharedPreferences; no host is called.
 */
public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The instance for the running application (found as the real SDK does, without a Context argument). */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    /** This install's token: made on first call, then the same one until the app's data is cleared. */
    public synchronized String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            // The 24 random bytes give 48 hex digits; no server issues or knows this token.
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            token = sb.toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) return app.getApplicationContext();
        } catch (Exception ignored) {
        }
        throw new IllegalStateException("No application is running: FirebaseInstanceId needs one");
    }
}
