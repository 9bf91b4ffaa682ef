/*
 * Lists offers for a merchant and category in a RecyclerView backed by MainOffersAdapter. Each
 * onResume starts LoadOffersTask, which runs getMerchantOfferDetails on a background thread. Back
 * on the main thread, it reveals the list, hands the new list to the adapter and starts
 * MarkOffersViewedTask, which calls markOfferSeen per offer. While the fragment is resumed, a
 * broadcast receiver reruns the same query directly when an intent carries "new_message" as true.
 * The offers field is shared by both tasks and the receiver and is replaced on each load, so the
 * adapter sees a new list only through setOffers.
 */
package com.renterio.offapop.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.adapter.MainOffersAdapter;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Offer;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Lists offers filtered by the "merchant_name" and "categoryId" arguments. The list reloads every
 * time onResume() runs, and every loaded offer is then marked as viewed.
 */
public class OffersListFragment extends Fragment {

    View rootView;
    OfferDatabaseHelper offerRepository;
    /**
     * Starts empty so the adapter built in onCreateView has a list before the first load replaces
     * it.
     */
    ArrayList<Offer> offers = new ArrayList<>();
    RecyclerView offersRecyclerView;
    MainOffersAdapter offersAdapter;
    LinearLayout offersLayout;
    ProgressBar progressBar;
    /**
     * Stays "" only when there are no arguments at all. With arguments present but a key missing,
     * getString gives null, and that null is passed to getMerchantOfferDetails.
     */
    String merchantName = "";
    Bundle arguments;
    String categoryId = "";
    FirebaseAnalytics analytics;

    /**
     * Runs on the main thread, so this query and the adapter update happen there rather than in a
     * task, and no progress bar is shown.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                // True only when the extra is present and set to true; a missing key or false
                // leaves the list as it is.
                boolean newMessage = extras.containsKey("new_message") && extras.getBoolean("new_message", false);
                if (newMessage) {
                    offers = offerRepository.getMerchantOfferDetails(merchantName, categoryId);
                    offersAdapter.setOffers(offers);
                    offersAdapter.notifyDataSetChanged();
                }
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        analytics.setCurrentScreen(getActivity(),"OffersList",OffersListFragment.class.getSimpleName());
        // A new task each time, since an AsyncTask instance can be executed only once.
        new OffersListFragment.LoadOffersTask().execute();
        // FCMIntentService broadcasts "SMS_RECEIVER" when a pushed offer is stored.
        getActivity().registerReceiver(messageReceiver, new IntentFilter("SMS_RECEIVER"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(messageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MainActivity.currentScreen = "OFFER PAGE";
        rootView = inflater.inflate(R.layout.offer_fragment,container,false);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        offerRepository = OfferDatabaseHelper.getInstance(getActivity());
        arguments = getArguments();
        if(arguments!=null){
            merchantName = arguments.getString("merchant_name");
            categoryId = arguments.getString("categoryId");
        }
        offersLayout = (LinearLayout) rootView.findViewById(R.id.offersLay);
        // The list is hidden and the spinner shown until the first LoadOffersTask finishes in
        // onPostExecute.
        offersLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.offer_loading);
        progressBar.setVisibility(View.VISIBLE);
        offersRecyclerView = (RecyclerView) rootView.findViewById(R.id.offers_list);
        offersRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        offersRecyclerView.setLayoutManager(linearLayoutManager);
        offersAdapter = new MainOffersAdapter(getActivity(),offers, "MainActivity");
        offersRecyclerView.setAdapter(offersAdapter);
        // Brings the scan button back if the option is enabled and the button is not showing, for
        // example after another screen hid it.
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE") && !((MainActivity)getActivity()).qrScanFab.isShown()){
            ((MainActivity)getActivity()).qrScanFab.show();
        }
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")){
            // hide the scan button while scrolling down, show it again when scrolling up
            offersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // dy is the vertical scroll delta: positive while scrolling down, which hides
                    // the button, and negative while scrolling up, which shows it; zero leaves it
                    // unchanged.
                    if(dy > 0){
                        ((MainActivity)getActivity()).qrScanFab.hide();
                    }
                    else if (dy < 0 ){
                        ((MainActivity)getActivity()).qrScanFab.show();
                    }
                }
            });
        }
        return rootView;
    }


    private class LoadOffersTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            offers.clear();
            // Replaces the field with the query result instead of filling the list that was just
            // cleared.
            offers = offerRepository.getMerchantOfferDetails(merchantName,categoryId);
            return "completed";
        }

        @Override
        protected void onPostExecute(String result) {
            offersLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The adapter is updated here on the main thread, never from doInBackground.
            offersAdapter.setOffers(offers);
            offersAdapter.notifyDataSetChanged();
            // Started only after the adapter has the new list, so it walks the same offers that
            // were just shown.
            new OffersListFragment.MarkOffersViewedTask().execute();
        }
    }

    private class MarkOffersViewedTask extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected Void doInBackground(Void... params) {

            for(int i = 0; i < offers.size(); i++)
            {
                // Each offerId is passed as a String, so a list of n offers makes n calls.
                offerRepository.markOfferSeen(String.valueOf(offers.get(i).offerId));
            }
            return null;
        }
    }

}
