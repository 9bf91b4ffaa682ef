/*
 * Registers the device for push messages each time Firebase reports a new instance token, but only
 * when loginPref holds a nonzero customer_id. It sends the customer id, ANDROID_ID, the new token,
 * the stored city id and the platform string "Android" in an asynchronous request. An HTTP 200
 * reply with status 1 sets fcm_registered to true. On any other reply or a failure, the flag is
 * left as it was.
 */
package com.renterio.offapop.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.renterio.offapop.api.ApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FCMregisteration extends FirebaseInstanceIdService {

    SharedPreferences loginPrefs;
    SharedPreferences.Editor prefsEditor;

    ApiClient apiClient;
    Call<JsonObject> registerCall;
    String androidId;
    String fcmToken;

    public FCMregisteration() { super(); }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();

        if (loginPrefs.getInt("customer_id", 0) != 0) {
            apiClient = ApiClient.getInstance();
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Inside onTokenRefresh the newly issued token is the one getToken returns.
            fcmToken = FirebaseInstanceId.getInstance().getToken();

            registerCall = apiClient.getService().registerPushNotify(loginPrefs.getInt("customer_id", 0), androidId,
                    fcmToken, loginPrefs.getInt("city_id", 0), "Android");

            // The callback runs after onTokenRefresh has returned, and it uses the editor created
            // above.
            registerCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // A non-200 reply has no usable body here, so only a 200 reply is read for its
                    // status.
                    if (response.code() == 200) {
                        if (response.body().get("status").getAsInt() == 1) { // success
                            // This path sets the flag to true and never clears it.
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
