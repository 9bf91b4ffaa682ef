/*
 * Performs on request the same push registration as the token-refresh handler, ignoring the
 * contents of the incoming Intent. It proceeds only when loginPref holds a nonzero customer_id. It
 * then sends the customer id, ANDROID_ID, the current Firebase token, the city id and "Android" to
 * the server, and sets fcm_registered on an HTTP 200 reply with status 1. onHandleIntent runs on
 * the IntentService worker thread, but enqueue returns at once, so the reply is handled after that
 * method has finished.
 */
package com.renterio.offapop.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.renterio.offapop.api.ApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushNotifyRegister extends IntentService {

    SharedPreferences loginPrefs;
    SharedPreferences.Editor prefsEditor;

    ApiClient apiClient;
    Call<JsonObject> registerCall;
    String androidId;
    String fcmToken;

    /**
     * The worker thread is named after this class.
     */
    public PushNotifyRegister() { super(PushNotifyRegister.class.getName()); }

    @Override
    protected void onHandleIntent(Intent intent) {
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();

        if (loginPrefs.getInt("customer_id", 0) != 0) {
            apiClient = ApiClient.getInstance();
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // getToken can return null before Firebase has issued a token, and that null is sent
            // to the server as it is.
            fcmToken = FirebaseInstanceId.getInstance().getToken();

            registerCall = apiClient.getService().registerPushNotify(loginPrefs.getInt("customer_id", 0), androidId,
                    fcmToken, loginPrefs.getInt("city_id", 0), "Android");

            registerCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Only a 200 reply is read, and its status must equal 1 before the flag is
                    // written.
                    if (response.code() == 200) {
                        if (response.body().get("status").getAsInt() == 1) { // success
                            // apply writes in the background, so the flag may reach disk slightly
                            // after this line returns.
                            prefsEditor.putBoolean("fcm_registered", true); prefsEditor.apply();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.v("PushNotify Link", t.getMessage() != null ? t.getMessage() : "null");
                }
            });
        }
    }
}
