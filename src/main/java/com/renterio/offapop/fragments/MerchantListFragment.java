/*
 * Shows every merchant with offers in a two-column grid and opens that merchant's offer list when
 * one is tapped. Each onResume starts a background load of getMerchantsWithOffers. onPostExecute
 * gives the adapter a copy of the result and uses the "feedbackPref" preferences to decide whether
 * to show the app rating prompt. The prompt's buttons write those preferences: "no thanks" sets
 * merchantRatingVisible to false, and rating sets completed to true and opens the store page.
 * Tapping a merchant builds an OffersListFragment with the merchant's code, name, category name
 * and category id, and asks the activity to show it.
 */
package com.renterio.offapop.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.adapter.MerchantsAdapter;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.OfferDetail;
import com.renterio.offapop.utils.decoration.MerchantSpacingDecoration;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class MerchantListFragment extends Fragment {

    View rootView;
    Bundle merchantArgs;
    LinearLayout ratingLayout;
    Button rateButton, noThanksButton;
    NestedScrollView scrollView;
    ProgressBar loadingBar;
    Fragment detailFragment;

    OfferDatabaseHelper offerRepository;
    FirebaseAnalytics analytics;

    ArrayList<OfferDetail> merchants = new ArrayList<>();
    RecyclerView merchantList;
    MerchantsAdapter merchantAdapter;

    /**
     * Holds the rating prompt state under the keys "completed" and "merchantRatingVisible".
     */
    SharedPreferences feedbackPrefs;
    SharedPreferences.Editor prefsEditor;

    private class MerchantLoadTask extends AsyncTask<String ,Void,String>{

        @Override
        protected String doInBackground(String... params) {
            merchants.clear();
            // Replaces the field with the list the repository returns.
            merchants = offerRepository.getMerchantsWithOffers();
            return "completed";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar again for each reload on resume.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            merchantList.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            // The adapter was built with the original list object, and doInBackground swapped in a
            // new one, so it is passed again before notifying: as a copy, since the next load
            // clears this field's list off the UI thread.
            merchantAdapter.setMerchants(new ArrayList<>(merchants));
            merchantAdapter.notifyDataSetChanged();

            // Hidden for good once completed is true, otherwise shown unless merchantRatingVisible
            // was set to false. The defaults, false and true, show the prompt on a first run, and
            // after "no thanks" the values false and false hide it.
            if(!feedbackPrefs.getBoolean("completed",false)){
                if(feedbackPrefs.getBoolean("merchantRatingVisible",true)){
                    ratingLayout.setVisibility(View.VISIBLE);
                }else {
                    ratingLayout.setVisibility(View.GONE);
                }

            }
            else {
                ratingLayout.setVisibility(View.GONE);
            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        analytics.setCurrentScreen(getActivity(), "AllMerchant", MerchantListFragment.class.getSimpleName());

        // Reloads on every resume, including when returning from a merchant's offer list.
        new MerchantLoadTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets a static screen marker on the activity.
        MainActivity.currentScreen = "ALL MERCHANTS";
        analytics = FirebaseAnalytics.getInstance(getActivity());
        rootView = inflater.inflate(R.layout.merchants,container,false);

        // Starts with a copy of the empty list, and the real rows arrive through setMerchants.
        merchantAdapter = new MerchantsAdapter(getActivity(), new ArrayList<>(merchants), new MerchantsAdapter.MerchantClickListener() {
            @Override
            public void onMerchantSelected(OfferDetail merchant) {
                merchantArgs = new Bundle();
                detailFragment = new OffersListFragment();

                ((MainActivity)getActivity()).toolbarTitle.setText(merchant.merchantName);

                // The code and the id are turned into strings by appending "", so the receiving
                // fragment must read them with getString.
                merchantArgs.putString("merchant_code",merchant.merchantCode+"");
                merchantArgs.putString("category_name_merchant",merchant.categoryName);
                merchantArgs.putString("merchant_name",merchant.merchantName);
                merchantArgs.putString("categoryId",merchant.categoryId+"");

                detailFragment.setArguments(merchantArgs);

                ((MainActivity)getActivity()).showFragment(detailFragment,detailFragment.getClass().getSimpleName(),true);

            }
        });

        ((MainActivity)getActivity()).toolbarTitle.setText("All Offers");

        // The preferences use MODE_PRIVATE, so only this app can read them.
        feedbackPrefs = this.getActivity().getSharedPreferences("feedbackPref", Context.MODE_PRIVATE);
        prefsEditor = feedbackPrefs.edit();

        offerRepository = OfferDatabaseHelper.getInstance(getActivity());

        merchantList = (RecyclerView)rootView.findViewById(R.id.merchant_list);
        merchantList.setHasFixedSize(false);
        merchantList.addItemDecoration(new MerchantSpacingDecoration(18));
        merchantList.setLayoutManager(new GridLayoutManager(getActivity(),2));
        // Stays hidden until the first load finishes.
        merchantList.setVisibility(View.GONE);
        scrollView = (NestedScrollView)rootView.findViewById(R.id.scrollView);

        loadingBar = (ProgressBar)rootView.findViewById(R.id.merchant_loading);
        loadingBar.setVisibility(View.VISIBLE);

        noThanksButton = (Button) rootView.findViewById(R.id.fb_noThanks);

        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingLayout.setVisibility(View.GONE);
                // apply writes in the background, but the prompt is hidden at once either way.
                prefsEditor.putBoolean("merchantRatingVisible", false);
                prefsEditor.apply();
            }
        });
        rateButton = (Button) rootView.findViewById(R.id.fb_sureIllRate);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingLayout.setVisibility(View.GONE);
                // Setting completed to true keeps the prompt hidden on every later load.
                prefsEditor.putBoolean("completed", true);
                prefsEditor.apply();

                try {
                    // The market: scheme opens the store app. When no activity handles it, the
                    // ActivityNotFoundException falls back to the store's web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
                }
            }
        });

        // Assigned after the button listeners are created, but those listeners read the field only
        // when clicked, by which time it is set.
        ratingLayout = (LinearLayout)rootView.findViewById(R.id.ratingLay);
        // Hidden until onPostExecute applies the preference rule.
        ratingLayout.setVisibility(View.GONE);

        merchantList.setAdapter(merchantAdapter);

        /**
         * qr scan fab show
         */
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            if (!((MainActivity) getActivity()).qrScanFab.isShown())
                ((MainActivity) getActivity()).qrScanFab.show();
        }

        /**
         * if qr scan option enabled, toggle the fab when the scroll reaches the bottom
         */
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // diff is zero only when the last child's bottom meets the visible bottom
                    // edge, which hides the button; any other scroll position shows it.
                    View view = v.getChildAt(v.getChildCount() - 1);
                    int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

                    if (diff == 0) {
                        ((MainActivity) getActivity()).qrScanFab.hide();
                    } else {
                        ((MainActivity) getActivity()).qrScanFab.show();
                    }
                }
            });
        }

        return rootView;
    }
}
