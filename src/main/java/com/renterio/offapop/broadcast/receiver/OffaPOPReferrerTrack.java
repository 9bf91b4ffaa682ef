/*
 * Runs on every broadcast it receives. Until the server has confirmed them, it first sends the
 * device's Android ID and a "MANUFACTURER(MODEL)" description. Then, for an install-referrer
 * broadcast only, it splits the referrer extra into key=value pairs, stores source, sourceid and
 * fromuserid in referralDetails, and hands the intent to ReferralService.
 */
package com.renterio.offapop.broadcast.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.services.ReferralService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OffaPOPReferrerTrack extends BroadcastReceiver {
    SharedPreferences referralPrefs,appDetailsPrefs;
    SharedPreferences.Editor referralEditor,appDetailsEditor;
    ApiClient apiManager;


    Call<JsonObject> deviceDetailsCall;

    /**
     * saveDeviceDetails turns true only on HTTP 200 with status 1 in the body. Any other response,
     * or a failure, leaves it false, so the next broadcast sends the details again.
     */
    Callback<JsonObject> deviceDetailsCallback = new Callback<JsonObject>() {
        @Override
        public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
            if(response.code() == 200){
                if(response.body().get("status").getAsInt() == 1){
                    appDetailsEditor.putBoolean("saveDeviceDetails",true);
                    appDetailsEditor.apply();
                }
            }
        }

        @Override
        public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
            Log.v("DeviceDetails",t.getMessage() != null ? t.getMessage() : "null");
        }
    };



    @Override
    public void onReceive(Context context, Intent intent) {

        referralPrefs = context.getSharedPreferences("referralDetails", Context.MODE_PRIVATE);
        referralEditor = referralPrefs.edit();
        appDetailsPrefs = context.getSharedPreferences("appDetails_pref",Context.MODE_PRIVATE);
        appDetailsEditor = appDetailsPrefs.edit();
        apiManager = ApiClient.getInstance();

        if(!appDetailsPrefs.getBoolean("saveDeviceDetails",false)){
            @SuppressLint("HardwareIds")
            String androidID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // For example, manufacturer M and model X give "M(X)".
            String deviceDetails = Build.MANUFACTURER + "("+Build.MODEL+")";
            deviceDetailsCall = apiManager.getService().saveCustomerDeviceDetails(androidID,deviceDetails,"Android");
            deviceDetailsCall.enqueue(deviceDetailsCallback);
        }


        final String action = intent.getAction();
        // Other actions stop after the device-details step.
        if (action != null && TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
            try
            {
                final String referrer_string = intent.getStringExtra( "referrer" );

                // Example: "source=web&sourceid=12&fromuserid=34" stores source "web", sourceid 12
                // and fromuserid 34. The substring offsets 7, 9 and 11 are the prefix lengths, and
                // "sourceid=" does not match the "source=" test because its seventh character is
                // 'i'.
                String referrerArray[] = referrer_string.split("&");
                for(String referrerValue:referrerArray) {
                    if (referrerValue.startsWith("source=")){
                        String source = referrerValue.substring(7);
                        referralEditor.putString("source",source);
                        referralEditor.apply();
                    }
                    if (referrerValue.startsWith("sourceid=")){
                        String sourceid = referrerValue.substring(9);
                        // A non-numeric id throws NumberFormatException, and a missing referrer
                        // extra fails at split. The catch below ends parsing there and keeps the
                        // pairs already applied.
                        referralEditor.putInt("sourceid",Integer.valueOf(sourceid));
                        referralEditor.apply();
                    }
                    if (referrerValue.startsWith("fromuserid=")){
                        String fromuserid = referrerValue.substring(11);
                        referralEditor.putInt("fromuserid",Integer.valueOf(fromuserid));
                        referralEditor.apply();
                    }
                }

            }
            catch( Exception any )
            {
                any.printStackTrace();
            }

            // Runs whether or not parsing succeeded.
            ReferralService.enqueue(context, intent);



        }
    }
}
