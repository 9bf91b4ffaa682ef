/*
 * Lists offers that expire soon in a vertical list, loaded once from the local offer database by a
 * background task started in onCreateView. Before the query the task shows a progress bar and
 * hides the list and empty text. Afterwards it shows the list with the loaded offers, or the empty
 * text when none came back. When the "qr_code_scan_option" preference is "ENABLE", the activity's
 * QR scan button hides while the list scrolls down and shows while it scrolls up.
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

public class ExpiringSoonFragment extends Fragment {

    View rootView;
    RecyclerView expiringList;
    OffersAdapter4 expiringAdapter;
    OfferDatabaseHelper offerRepository;
    ArrayList<Offer> expiringOffers = new ArrayList<>();
    TextView emptyText;
    FirebaseAnalytics analytics;

    ProgressBar loadingBar;

    private class ExpiringLoadTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... strings) {
            expiringOffers.clear();
            // The field now points to a new list, and the adapter built in onCreateView still
            // holds the old object until onPostExecute passes this one through setOffers. The null
            // result is ignored.
            expiringOffers = offerRepository.getExpiringSoonOffers();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyText.setVisibility(View.GONE);
            expiringList.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {

            loadingBar.setVisibility(View.GONE);
            // With zero rows, only the empty text is shown.
            if(expiringOffers.size() == 0) {
                expiringList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
            else  {
                expiringList.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                expiringAdapter.setOffers(expiringOffers);
                // The adapter is attached only once rows exist, so with no rows the list never
                // gets one.
                expiringList.setAdapter(expiringAdapter);
                expiringAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is reported on every resume, but the list loads only when the view is
        // created.
        analytics.setCurrentScreen(getActivity(), "ExpirySoon", ExpiringSoonFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.expiry_soon,container,false);

        offerRepository = OfferDatabaseHelper.getInstance(getActivity());

        analytics = FirebaseAnalytics.getInstance(getActivity());

        emptyText = (TextView)rootView.findViewById(R.id.noExpiringOffer);
        emptyText.setVisibility(View.GONE);

        /**
         * for background loading view
         */
        loadingBar = (ProgressBar)rootView.findViewById(R.id.expirySoonOfferLoading);
        // Stays hidden until onPreExecute shows it.
        loadingBar.setVisibility(View.GONE);

        expiringList = (RecyclerView)rootView.findViewById(R.id.expiringSoonOffers);
        expiringList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        expiringList.setLayoutManager(layoutManager);
        expiringList.setVisibility(View.GONE);
        // Built on the initial empty list and attached to the list only after a load returns rows.
        expiringAdapter = new OffersAdapter4(getActivity(),expiringOffers);

        /**
         * qr scan fab show
         */
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            if (!((MainActivity) getActivity()).qrScanFab.isShown())
                ((MainActivity) getActivity()).qrScanFab.show();
        }

        /**
         * if qr scan option enabled, toggle the fab on scroll direction
         */
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            expiringList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // A positive dy means the content moved up as the user scrolls down. A dy of 0
                    // leaves the button as it is.
                    if (dy > 0) {
                        // Scrolling down
                        ((MainActivity) getActivity()).qrScanFab.hide();
                    } else if (dy < 0) {
                        // Scrolling up
                        ((MainActivity) getActivity()).qrScanFab.show();
                    }
                }
            });
        }

        // Started after every view exists, because onPreExecute changes the empty text, list and
        // progress bar.
        new ExpiringLoadTask().execute();

        return rootView;
    }
}
