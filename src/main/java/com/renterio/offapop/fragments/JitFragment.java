/*
 * Fills a list of just-in-time offers from the local store, optionally refreshing that store from
 * the server first. onCreateView hides the list, empty message and loading bar. It then either
 * calls the server, when the customer is signed in and online, and in every outcome starts
 * LoadJitOffersTask, or starts the task directly. The task reads the stored offers off the main
 * thread into the shared offers field. Back on the main thread, it shows either the empty message
 * or a new OffersAdapter3 over them.
 */
package com.renterio.offapop.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.R;
import com.renterio.offapop.adapter.OffersAdapter3;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.JitOffersResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.CampaignRecord;
import com.renterio.offapop.utils.ConnectivityChecker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * JIT tab of NotificationFragment: the just-in-time offers with their countdowns, through
 * OffersAdapter3. Once per view creation, a signed-in user online gets the server's current JIT
 * offers (POST jitOffers) stored in place of the old ones; then the stored ones (getJitOffers) load.
 */
public class JitFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    OffersAdapter3 adapter;
    /**
     * Replaced, not appended to, by each LoadJitOffersTask run: the background step writes it and
     * onPostExecute reads it afterwards.
     */
    ArrayList<CampaignRecord> offers = new ArrayList<>();
    OfferDatabaseHelper offerRepository;
    TextView emptyMessage;
    ProgressBar loadingBar;
    FirebaseAnalytics analytics;

    @Override
    public void onResume() {
        super.onResume();

        analytics.setCurrentScreen(getActivity(), "JitOffers", JitFragment.class.getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Letting go of the adapter stops its countdown timer; the next view builds a new one.
        recyclerView.setAdapter(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.jit_offers, container, false);

        offerRepository = OfferDatabaseHelper.getInstance(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());

        emptyMessage = (TextView) rootView.findViewById(R.id.noJitOffer);
        // All three views start hidden; LoadJitOffersTask decides which one ends up visible.
        emptyMessage.setVisibility(View.GONE);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.jitOfferLoading);
        loadingBar.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.jitOffersList);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setVisibility(View.GONE);

        // customer_id 0 means no signed-in customer; then, as when offline, only the stored offers
        // are shown.
        int customerId = getActivity().getSharedPreferences("loginPref", Context.MODE_PRIVATE).getInt("customer_id", 0);
        if (customerId != 0 && new ConnectivityChecker(getActivity()).isConnected()) {
            ApiClient.getInstance().getService().getJitOffers(customerId).enqueue(new Callback<JitOffersResponse>() {
                @Override
                public void onResponse(Call<JitOffersResponse> call, Response<JitOffersResponse> response) {
                    // Only a 200 reply with a body whose status is 1 touches the store; any other
                    // reply leaves the old offers in place.
                    if (response.code() == 200 && response.body() != null && response.body().status == 1) {
                        // The table is emptied before the insert, so offers the server no longer
                        // sends disappear instead of piling up.
                        offerRepository.clearTable("jit_offers");
                        offerRepository.insertJitOffers(response.body());
                    }
                    // The reply arrives asynchronously; if the user has left, the fragment is no
                    // longer added and the task, which touches its views, is skipped.
                    if (isAdded()) {
                        new LoadJitOffersTask().execute();
                    }
                }

                @Override
                public void onFailure(Call<JitOffersResponse> call, Throwable t) {
                    // A failed call still shows whatever offers were stored earlier.
                    if (isAdded()) {
                        new LoadJitOffersTask().execute();
                    }
                }
            });
        } else {
            new LoadJitOffersTask().execute();
        }

        return rootView;
    }

    private class LoadJitOffersTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            // onPreExecute runs on the main thread before the background read, so the loading bar
            // shows for the whole read.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The database read runs on AsyncTask's background thread, off the main thread.
            offers = offerRepository.getJitOffers();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            loadingBar.setVisibility(View.GONE);

            // Example: an empty store gives size 0, so the list stays hidden, the no-offer message
            // shows and no adapter is created.
            if (offers.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyMessage.setVisibility(View.GONE);
                // The adapter starts its one-second countdown timer when built, so it is built
                // only when there are offers to count down.
                adapter = new OffersAdapter3(getActivity(), offers);
                recyclerView.setAdapter(adapter);
            }
        }
    }
}
