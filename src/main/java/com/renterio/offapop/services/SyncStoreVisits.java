/*
 * Uploads the store visits kept in the local database in one request and marks them once the
 * server accepts them. For a nonzero customer_id, onHandleIntent loads the items into
 * pendingVisits and serializes the whole list to JSON with a default Gson. It passes that JSON
 * with the customer id to sendVisits, which enqueues the call when a network is available.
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
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.ItemTypeRef;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncStoreVisits extends IntentService {
    SharedPreferences loginPrefs;
    ArrayList<ItemTypeRef> pendingVisits = new ArrayList<>();
    Call<JsonObject> storeVisitsCall;
    OfferDatabaseHelper localDb;
    ApiClient api;

    public SyncStoreVisits() {
        super("SyncStoreVisits");
    }

    private void sendVisits(String storeVisits, int customerId){
        if(isNetworkAvailable(this)){
            // An empty list goes out as []. The call is asynchronous, so the reply arrives after
            // onHandleIntent has returned.
            storeVisitsCall = api.getService().sendStoreVisits(storeVisits, customerId);
            // The list that was serialized: a later intent may load another into pendingVisits
            // before this reply comes.
            final ArrayList<ItemTypeRef> sentVisits = pendingVisits;
            storeVisitsCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    // Success needs HTTP 200 and status 1; on any other reply or a failure the
                    // visits stay unmarked.
                    if (response.code() == 200 && response.body().get("status").getAsInt() == 1) {
                        // Marks the same list that was serialized.
                        localDb.markStoreVisits(sentVisits);
                    }
                }
                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                    Log.v("storeVisits", throwable.getMessage() != null ? throwable.getMessage() : "null");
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
            pendingVisits = localDb.getStoreVisitItems();
            // Serialized here, before sendVisits captures pendingVisits, so the JSON and the list
            // that is later marked describe the same items.
            sendVisits(new Gson().toJson(pendingVisits), loginPrefs.getInt("customer_id", 0));
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }
}
