/*
 * Replaces the local campaign table with the logged-in customer's campaign list from the server.
 * onHandleIntent loads the database helper, API client and login preferences, and only a nonzero
 * customer_id leads to fetchCampaignOffers. That method also needs an active connection before it
 * enqueues the request, and the reply is handled later in a Retrofit callback.
 */
package com.renterio.offapop.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.CampaignNotifyResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncCampaignOffers extends IntentService {
    Call<CampaignNotifyResponse> campaignCall;
    SharedPreferences loginPrefs;
    OfferDatabaseHelper localDb;
    ApiClient api;

    public SyncCampaignOffers() {
        super("SyncCampaignOffers");
    }

    /**
     * When offline, this returns without making a request and without retrying; only a later
     * intent tries again.
     */
    private void fetchCampaignOffers(){
        if(isNetworkAvailable(this)){
            campaignCall = api.getService().getUserCampaignNotifyList(loginPrefs.getInt("customer_id", 0), "v1");
            campaignCall.enqueue(new Callback<CampaignNotifyResponse>() {
                @Override
                public void onResponse(@NonNull Call<CampaignNotifyResponse> call, @NonNull Response<CampaignNotifyResponse> response) {
                    // Only HTTP 200 with status 1 clears and refills the table; otherwise the old
                    // campaign rows stay.
                    if (response.code() == 200 && response.body().status == 1) {
                        localDb.clearTable("campaign"); //CLEAR PREVIOUS VALUES
                        localDb.insertCampaigns(response.body());
                    }
                }
                @Override
                public void onFailure(@NonNull Call<CampaignNotifyResponse> call, @NonNull Throwable throwable) {
                    Log.v("campaignOffers", throwable.getMessage() != null ? throwable.getMessage() : "null");
                }
            });
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        localDb = OfferDatabaseHelper.getInstance(this);
        api = ApiClient.getInstance();
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        if(loginPrefs.getInt("customer_id", 0) != 0){
            fetchCampaignOffers();
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself both available and connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }
}
