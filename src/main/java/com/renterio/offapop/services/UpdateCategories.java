/*
 * Downloads the category list and saves it to the local database. onHandleIntent enqueues the
 * request, and a reply with HTTP 200 and status 1 is passed to CategorySaveTask. Its
 * doInBackground calls saveCategories off the main thread, on which Retrofit delivers callbacks.
 */
package com.renterio.offapop.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.CategoriesResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateCategories extends IntentService {
    Call<CategoriesResponse> categoriesCall;
    OfferDatabaseHelper localDb;
    ApiClient api;

    public UpdateCategories() {
        super("UpdateCategories");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        localDb = OfferDatabaseHelper.getInstance(this);
        api = ApiClient.getInstance();
        categoriesCall = api.getService().getCategories();
        categoriesCall.enqueue(new Callback<CategoriesResponse>() {
            @Override
            public void onResponse(@NonNull Call<CategoriesResponse> call, @NonNull Response<CategoriesResponse> response) {
                if (response.code() == 200 && response.body().status == 1) {
                    new CategorySaveTask().execute(response.body());
                }
            }

            @Override
            public void onFailure(@NonNull Call<CategoriesResponse> call, @NonNull Throwable throwable) {
                // On failure nothing is saved and the existing categories stay.
                Log.v("CategoriesList", throwable.getMessage() != null ? throwable.getMessage() : "null");
            }
        });
    }

    private class CategorySaveTask extends AsyncTask<CategoriesResponse, Void, Void> {
        @Override
        protected Void doInBackground(CategoriesResponse... resp) {
            // Only the first varargs element is used; execute is called here with exactly one
            // response.
            localDb.saveCategories(resp[0]);
            return null;
        }
    }
}
