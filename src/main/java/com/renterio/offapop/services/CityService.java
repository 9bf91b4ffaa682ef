/*
 * IntentService that fetches the city list from the server and stores it in the local "city"
 * table. The call runs asynchronously, and its callback does the storing.
 */
package com.renterio.offapop.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.renterio.offapop.api.model.CitiesResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class will get city list from server.
 */
public class CityService extends IntentService {
    OfferDatabaseHelper cityStore;
    com.renterio.offapop.api.ApiClient offerService;
    Call<CitiesResponse> cityCall;

    public CityService() {
        super("CityService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        cityStore = OfferDatabaseHelper.getInstance(this);
        offerService = com.renterio.offapop.api.ApiClient.getInstance();

        // A fresh call is built for each intent, because a Retrofit call can be executed only
        // once.
        cityCall = offerService.getService().getCities();

        // enqueue returns at once, so onHandleIntent ends before the response arrives and the
        // callback stores the result later.
        cityCall.enqueue(new Callback<CitiesResponse>() {
            @Override
            public void onResponse(Call<CitiesResponse> call, Response<CitiesResponse> response) {
                Log.v("City","City Respo");
                // Only HTTP 200 with status 1 touches the table. A failure or any other answer
                // keeps the previously stored cities.
                if (response.code() == 200 && response.body().status == 1) {
                    // Clearing before inserting leaves only the latest list, with no rows carried
                    // over from earlier fetches.
                    cityStore.clearTable("city");
                    cityStore.insertCities(response.body());
                }
            }

            @Override
            public void onFailure(Call<CitiesResponse> call, Throwable t) {
                Log.v("CitiesList", (t.getMessage() != null) ? t.getMessage() : "null");
            }
        });
    }
}
