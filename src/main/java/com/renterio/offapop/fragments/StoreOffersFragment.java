/*
 * Lists the shop categories read from the offer database. onCreateView builds a vertical list with
 * the list and the empty message both hidden, then loads the categories in the background. When
 * the load ends, either the filled list or the empty message is shown. onResume reports the screen
 * to analytics, using the instance that onCreateView creates.
 */
package com.renterio.offapop.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.R;
import com.renterio.offapop.adapter.CurrentOffersAdapter;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.SelectionGroup;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class StoreOffersFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    CurrentOffersAdapter adapter;
    /**
     * Empty at first so the adapter has a list; the background task replaces this reference with
     * the repository result.
     */
    ArrayList<SelectionGroup> offers = new ArrayList<>();
    OfferDatabaseHelper offerRepository;
    TextView emptyMessage;
    FirebaseAnalytics analytics;

    @Override
    public void onResume() {
        super.onResume();

        // analytics is assigned in onCreateView, which runs before onResume.
        analytics.setCurrentScreen(getActivity(), "StoreOffers", StoreOffersFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.qr_code_store_offer, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        offerRepository = OfferDatabaseHelper.getInstance(getActivity());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.storeOfferList);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // Unlike the other list adapters here, this one also receives the RecyclerView itself.
        adapter = new CurrentOffersAdapter(getActivity(), offers, recyclerView);
        recyclerView.setAdapter(adapter);
        // Hidden with the empty message until the load decides which of the two to show.
        recyclerView.setVisibility(View.GONE);

        emptyMessage = rootView.findViewById(R.id.noQrStoreOffers);
        emptyMessage.setVisibility(View.GONE);

        // getShopCategories runs off the main thread, and its result is applied in onPostExecute
        // on the main thread.
        new LoadStoreOffersTask().execute();

        return rootView;

    }

    private class LoadStoreOffersTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            // Reassigns the field, so the adapter only sees the new list once setItems runs in
            // onPostExecute.
            offers = offerRepository.getShopCategories();

            return "completed";

        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result shows only the message.
            if(offers.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyMessage.setVisibility(View.GONE);
                // Passes the loaded list to the adapter, then redraws all rows.
                adapter.setItems(offers);
                adapter.notifyDataSetChanged();
            }
        }

    }

}
