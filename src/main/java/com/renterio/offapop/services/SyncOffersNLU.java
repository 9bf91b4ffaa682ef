/*
 * Sends the offers returned by getNluOffers to the server one at a time and marks each one the
 * server accepts. The work runs synchronously on the IntentService worker thread. onHandleIntent
 * builds a Gson that serializes only fields marked with @Expose, then, for a nonzero customer_id,
 * loads the list and calls sendPendingOffers.
 */
package com.renterio.offapop.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.OffersNLUModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;

public class SyncOffersNLU extends IntentService {
    SharedPreferences loginPrefs;
    ArrayList<OffersNLUModel> pendingOffers = new ArrayList<>();
    OffersNLUModel currentOffer;
    Call<JsonObject> offersNLUCall;
    OfferDatabaseHelper localDb;
    ApiClient api;
    Gson gson;

    public SyncOffersNLU() {
        super("SyncOffersNLU");
    }

    private void sendPendingOffers(){
        if(isNetworkAvailable(this)){
            for(int i = 0; i < pendingOffers.size(); i++){
                currentOffer = pendingOffers.get(i);
                // Each offer is serialized separately with that Gson, so OffersNLUModel fields
                // without @Expose never reach the request.
                offersNLUCall = api.getService().getCustomerOffersNlu(loginPrefs.getInt("customer_id", 0), gson.toJson(currentOffer));
                try {
                    JsonObject responseObj = offersNLUCall.execute().body();
                    if (responseObj != null) {
                        // Only status 1 marks the offer by its offerId; any other status, a null
                        // body or an IOException leaves it unmarked.
                        if (responseObj.get("status").getAsInt() == 1) {
                            localDb.markNluSkipped(currentOffer.offerId);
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
        // Built before sendPendingOffers runs, because that method reads this field.
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        if(loginPrefs.getInt("customer_id", 0) != 0){
            pendingOffers = localDb.getNluOffers();
            sendPendingOffers();
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }
}
