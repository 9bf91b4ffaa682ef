/*
 * Uploads offers that are not yet synced with the server, one synchronous request per offer on the
 * IntentService worker thread. onHandleIntent requires a nonzero customer_id, loads the list from
 * getUnsyncedOffers into pendingOffers and calls sendPendingOffers. That method stamps each offer
 * with the customer id, sends it as JSON and records the outcome in the local database according
 * to the reply's status.
 */
package com.renterio.offapop.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.dto.OfferResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;

public class SyncOfferMessage extends IntentService {
    SharedPreferences loginPrefs;
    ArrayList<OfferResponse> pendingOffers = new ArrayList<>();
    OfferResponse currentOffer;
    Call<JsonObject> offerMessageCall;
    OfferDatabaseHelper localDb;
    ApiClient api;

    public SyncOfferMessage() {
        super("SyncOfferMessage");
    }

    private void sendPendingOffers(){
        if(isNetworkAvailable(this)){
            for(int i = 0; i < pendingOffers.size(); i++){
                currentOffer = pendingOffers.get(i);
                // Set before serializing so the JSON carries the logged-in customer's id rather
                // than whatever the loaded offer held.
                currentOffer.customerId = loginPrefs.getInt("customer_id", 0);
                offerMessageCall = api.getService().getCustomerOffers(new Gson().toJson(currentOffer), "Android");
                try {
                    // execute blocks until the reply arrives, so offers are sent strictly in list
                    // order. An IOException for one offer is printed and the loop continues with
                    // the next.
                    JsonObject responseObj = offerMessageCall.execute().body();
                    if (responseObj != null) {
                        // Status 1 stores the offer the server returned and status 2 marks it
                        // synced; other statuses and a null body leave the database unchanged
                        // here.
                        if (responseObj.get("status").getAsInt() == 1) {
                            localDb.insertOfferServer(responseObj);
                        } else if(responseObj.get("status").getAsInt() == 2){
                            localDb.markOfferServerSynced(responseObj);
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        localDb = OfferDatabaseHelper.getInstance(this);
        api = ApiClient.getInstance();
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        if(loginPrefs.getInt("customer_id", 0) != 0){
            pendingOffers = localDb.getUnsyncedOffers();
            sendPendingOffers();
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }
}
