/*
 * Sends offers that have no stored language-analysis result to the analysis endpoint, and saves
 * the replies in the local offer database. onHandleIntent fetches the database and API singletons
 * and then runs analyzePendingMessages. That method reads the pending offers, stops when no
 * network is connected, and handles each offer in turn with a blocking call on the IntentService
 * worker thread.
 */
package com.renterio.offapop.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.OfferAnalysisResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.dto.OfferResponse;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;

public class NLUMessageAnalysis extends IntentService {
    OfferDatabaseHelper localDatabase;
    ApiClient apiProvider;
    Call<OfferAnalysisResponse> analysisCall;

    ArrayList<OfferResponse> pendingMessages = new ArrayList<>();

    public NLUMessageAnalysis() {
        super("NLUMessageAnalysis");
    }

    private void analyzePendingMessages() {
        pendingMessages = localDatabase.getNonNluOffers();

        if (!isNetworkAvailable(this)) return;

        for (int i = 0; i < pendingMessages.size(); i++) {
            // Checked again per offer, so an offer that already has a stored result is skipped
            // even though the list still holds it.
            if (localDatabase.isOfferNluDone(pendingMessages.get(i).custOfferId)) continue;
            analysisCall =
                    apiProvider.getService().analyzeOffer(pendingMessages.get(i).offerDetails);
            try {
                OfferAnalysisResponse offerAnalysisResponse =
                        analysisCall.execute().body();
                // A non-success reply yields a null body, and a reply without a result is ignored.
                // Neither writes anything for that offer.
                if (offerAnalysisResponse != null && offerAnalysisResponse.result != null)
                    localDatabase.insertNluOffer(offerAnalysisResponse, pendingMessages.get(i).custOfferId,
                            pendingMessages.get(i).offerValidDate, pendingMessages.get(i).offerValidDateManual);
            } catch (IOException e) {
                // An IOException skips only this offer; the loop continues with the next.
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        localDatabase = OfferDatabaseHelper.getInstance(this);
        apiProvider = ApiClient.getInstance();
        analyzePendingMessages();
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and is both available and connected. Each call
        // queries the manager again.
        return ((connectivityManager.getActiveNetworkInfo() != null) && (connectivityManager.getActiveNetworkInfo().isAvailable()) && (connectivityManager.getActiveNetworkInfo().isConnected()));
    }
}
