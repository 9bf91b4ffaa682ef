/*
 * Lists the offers expiring today inside MainActivity. onCreateView prepares a hidden list, an
 * empty message and a progress bar, then loads the offers in the background. The progress bar is
 * shown while loading, and the adapter is attached to the list only once rows exist. When the
 * activity's "qr_code_scan_option" preference is ENABLE, the activity's scan button is shown and
 * hides while scrolling down.
 */
package com.renterio.offapop.fragments;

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

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.adapter.OffersAdapter4;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Offer;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class TodayExpiringFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    OffersAdapter4 adapter;
    /**
     * Replaced by the background task with the repository result before it reaches the adapter.
     */
    ArrayList<Offer> offers = new ArrayList<>();
    OfferDatabaseHelper offerRepository;
    TextView emptyMessage;
    ProgressBar loadingBar;
    FirebaseAnalytics analytics;

    @Override
    public void onResume() {
        super.onResume();

        analytics.setCurrentScreen(getActivity(),"TodayExpiring", TodayExpiringFragment.class.getSimpleName());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.today_expiring, container, false);

        offerRepository = OfferDatabaseHelper.getInstance(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());

        emptyMessage = rootView.findViewById(R.id.noTodayOffer);
        emptyMessage.setVisibility(View.GONE);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.todayOfferLoading);
        // Hidden here and shown by onPreExecute once the load starts.
        loadingBar.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.todayExpiringOffers);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setVisibility(View.GONE);

        // The adapter is built now but only attached in onPostExecute, and only when there are
        // rows; with none, the list never gets an adapter.
        adapter = new OffersAdapter4(getActivity(), offers);
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            // Only calls show when the button is not already on screen.
            if(! ((MainActivity) getActivity()).qrScanFab.isShown()) {
                ((MainActivity) getActivity()).qrScanFab.show();
            }
        }

        // Same preference check as above; with a missing key the default "DISABLE" leaves no
        // scroll listener attached.
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                    // hide the scan button while scrolling down, show it again when scrolling up
                    if (dy > 0) {
                        ((MainActivity) getActivity()).qrScanFab.hide();
                    } else if (dy < 0) {
                        ((MainActivity) getActivity()).qrScanFab.show();
                    }
                }
            });
        }

        new LoadTodayExpiringTask().execute();

        return rootView;

    }

    private class LoadTodayExpiringTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            offers.clear();
            // The list is cleared and then replaced by the repository result; onPostExecute reads
            // the new reference.
            offers = offerRepository.getOffersExpiringToday(0);

            // onPostExecute ignores the result value and reads offers instead.
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            emptyMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(String result) {

            // Hidden first, so the loading bar goes away whatever the result.
            loadingBar.setVisibility(View.GONE);

            if(offers.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyMessage.setVisibility(View.GONE);
                adapter.setOffers(offers);
                // Attaching the adapter here, after setOffers, is what puts the rows on screen for
                // this list.
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

        }

    }

}
