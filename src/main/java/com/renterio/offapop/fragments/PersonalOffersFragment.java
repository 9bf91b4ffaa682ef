/*
 * Shows stored campaigns in a RecyclerView through OffersAdapter, with a text in place of the list
 * when there are none. onCreateView builds the views and starts LoadPersonalOffersTask, which
 * reads getCampaigns on a background thread. Back on the main thread, it shows either the empty
 * text or the list. The adapter is attached to the RecyclerView only once a load finds at least
 * one campaign. When the scan option is enabled, scrolling down hides the activity's scan button
 * and scrolling up shows it.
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
import com.renterio.offapop.adapter.OffersAdapter;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Campaign;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Shows stored campaigns. They load once per onCreateView, not on onResume().
 */
public class PersonalOffersFragment extends Fragment {

    View rootView;
    TextView noPersonalOffersText;
    RecyclerView personalOffersRecyclerView;
    /**
     * Replaced by the load task rather than refilled; the adapter gets the new list through
     * setOffers.
     */
    ArrayList<Campaign> personalOffers = new ArrayList<>();
    OffersAdapter personalOffersAdapter;
    OfferDatabaseHelper offerRepository;
    ProgressBar progressBar;
    FirebaseAnalytics analytics;

    @Override
    public void onResume() {
        super.onResume();
        analytics.setCurrentScreen(getActivity(),"Personal",PersonalOffersFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
       rootView = inflater.inflate(R.layout.personal,container,false);
        offerRepository = OfferDatabaseHelper.getInstance(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        noPersonalOffersText = (TextView) rootView.findViewById(R.id.noPersonalOffer);
        // The empty text, the spinner and the list all start hidden; onPreExecute shows the
        // spinner as soon as the task is executed.
        noPersonalOffersText.setVisibility(View.GONE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.personalOfferLoading);
        progressBar.setVisibility(View.GONE);
        personalOffersRecyclerView = (RecyclerView) rootView.findViewById(R.id.personalOffers);
        personalOffersRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        personalOffersRecyclerView.setLayoutManager(linearLayoutManager);
        personalOffersRecyclerView.setVisibility(View.GONE);
        // Built around the still empty list but not attached here; onPostExecute attaches it only
        // when campaigns exist.
        personalOffersAdapter = new OffersAdapter(getActivity(),personalOffers);
        // Shows the scan button when the option is enabled and the button is not currently shown.
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE") && !((MainActivity)getActivity()).qrScanFab.isShown()){
            ((MainActivity)getActivity()).qrScanFab.show();
        }
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")){
            // hide the scan button while scrolling down, show it again when scrolling up
            personalOffersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Positive dy means scrolling down, which hides the button; negative dy shows
                    // it, and zero changes nothing.
                    if(dy > 0){
                        ((MainActivity)getActivity()).qrScanFab.hide();
                    }
                    else if (dy < 0 ){
                        ((MainActivity)getActivity()).qrScanFab.show();
                    }
                }
            });
        }
        // execute runs onPreExecute immediately on this thread, before the view is returned, and
        // the query then runs in the background.
        new LoadPersonalOffersTask().execute();
        return rootView;
    }

    private class LoadPersonalOffersTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noPersonalOffersText.setVisibility(View.GONE);
            personalOffersRecyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            personalOffers.clear();
            // The new list replaces the field, and the adapter receives it only in onPostExecute.
            personalOffers = offerRepository.getCampaigns();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // Example: zero campaigns show only the no-offers text, while three campaigns show the
            // list and hide the text.
            if(personalOffers.size() == 0)
            {
                personalOffersRecyclerView.setVisibility(View.GONE);
                noPersonalOffersText.setVisibility(View.VISIBLE);
            }
            else
            {
                personalOffersRecyclerView.setVisibility(View.VISIBLE);
                noPersonalOffersText.setVisibility(View.GONE);
                personalOffersAdapter.setOffers(personalOffers);
                // Because the adapter is set here after setOffers, an empty result leaves the
                // RecyclerView with no adapter attached.
                personalOffersRecyclerView.setAdapter(personalOffersAdapter);
                personalOffersAdapter.notifyDataSetChanged();
            }
        }
    }
}
