/*
 * Copies the logged-in customer's favourite flags from the server into the local merchant rows.
 * With a nonzero customer_id, onHandleIntent enqueues a request carrying that id together with the
 * device's ANDROID_ID. A successful reply is handed to MerchantSaveTask, whose doInBackground
 * performs the database updates on a background thread instead of in the Retrofit callback.
 */
package com.renterio.offapop.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.FavMerchantsResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.utils.CollectionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncFavMerchants extends IntentService {
    SharedPreferences loginPrefs;
    OfferDatabaseHelper localDb;
    Call<FavMerchantsResponse> favMerchantsCall;
    ApiClient api;

    public SyncFavMerchants() {
        super("SyncFavMerchants");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        localDb = OfferDatabaseHelper.getInstance(this);
        api = ApiClient.getInstance();

        if(loginPrefs.getInt("customer_id", 0) != 0){
            String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            favMerchantsCall = api.getService().getFavMerchants(loginPrefs.getInt("customer_id", 0),deviceId);
            favMerchantsCall.enqueue(new Callback<FavMerchantsResponse>() {
                @Override
                public void onResponse(@NonNull Call<FavMerchantsResponse> call, @NonNull Response<FavMerchantsResponse> response) {
                    if (response.code() == 200 && response.body().status == 1) {
                        // Retrofit on Android delivers callbacks on the main thread, so the
                        // per-merchant writes are moved to the AsyncTask.
                        new MerchantSaveTask().execute(response.body());

                    }
                }
                @Override
                public void onFailure(@NonNull Call<FavMerchantsResponse> call, @NonNull Throwable throwable) {
                    Log.v("FavMerchantList", throwable.getMessage() != null ? throwable.getMessage() : "null");
                }
            });
        }
    }

    private class MerchantSaveTask extends AsyncTask<FavMerchantsResponse, Void, Void> {

        @Override
        protected Void doInBackground(FavMerchantsResponse... resp) {
            // Only the first varargs element is read, and its list goes through
            // CollectionUtils.emptyIfNull before the loop. Each entry updates one merchant, with
            // both id and flag passed as strings; for example, merchantId 42 becomes "42".
            for(FavMerchantsResponse.FavMerchant favMerchant: CollectionUtils.emptyIfNull(resp[0].favMerchants)){
                localDb.updateMerchantFavourite(String.valueOf(favMerchant.merchantId), String.valueOf(favMerchant.favourite));
            }
            return null;
        }
    }
}
