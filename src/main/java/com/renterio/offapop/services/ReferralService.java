/*
 * When a referring user id is stored under fromuserid, sends it with the stored source id and the
 * device's ANDROID_ID, and on a success status saves the returned referral_id and sets
 * referral_updated. When no referrer is stored, it sets the flag without any network call.
 */
package com.renterio.offapop.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.utils.CallUtils;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the stored referral details of the device to the server and
 * marks the referral as updated.
 */

public class ReferralService extends JobIntentService {

    ApiClient apiClient;
    Call<JsonObject> referralCall;
    SharedPreferences referralPrefs;
    SharedPreferences.Editor referralEditor;

    public static void enqueue(Context context, Intent work) {
        // JobIntentService needs one fixed job id per service class, and 40 is the id for this
        // class.
        JobIntentService.enqueueWork(context, ReferralService.class, 40, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        apiClient = ApiClient.getInstance();

        referralPrefs = getSharedPreferences("referralDetails", MODE_PRIVATE);
        referralEditor = referralPrefs.edit();

        // A fromuserid of 0, including a missing key, means there is nothing to send, so the else
        // branch only marks the referral as updated.
        if(referralPrefs.getInt("fromuserid", 0) != 0) {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            referralCall = apiClient.getService().saveReferralDetails(
                    referralPrefs.getInt("sourceid", 0),
                    referralPrefs.getInt("fromuserid", 0),
                    deviceId
            );
            // execute() on the work thread: the job ends only once the reply is stored.
            Callback<JsonObject> callback = new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.v("response", String.valueOf(response.body()));
                    // Statuses 1 and 2 both count as success. The code is checked first, so the
                    // body is read only for a 200 reply, and any other result leaves referral_id
                    // and referral_updated as they were.
                    if((response.code() == 200) && (response.body().get("status").getAsInt() == 1 || response.body().get("status").getAsInt() == 2)) {
                        referralEditor.putInt("referral_id", response.body().get("referral_id").getAsInt());
                        referralEditor.putBoolean("referral_updated", true);
                        // apply updates the preferences in memory at once and writes them to disk
                        // in the background.
                        referralEditor.apply();
                    }

                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.v("referralSave", (t.getMessage() != null ? t.getMessage() : "null"));
                }
            };
            CallUtils.executeInto(referralCall, callback);

        } else {
            referralEditor.putBoolean("referral_updated", true);
            referralEditor.apply();
        }
    }
}
