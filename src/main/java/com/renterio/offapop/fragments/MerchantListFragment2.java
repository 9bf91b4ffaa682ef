/*
 * Shows a two-column grid of the merchants for the category id passed in the fragment's arguments,
 * reading them from the local offer database on a background task each time the fragment resumes.
 * onCreateView builds the views and wires the adapter. Its click handler packs the chosen
 * merchant's details into arguments for an OffersListFragment and asks MainActivity to show it.
 * When a load finishes, the task shows either the grid or the no-offers message, and uses the
 * "feedbackPref" preferences to decide whether the rate-the-app panel appears. MainActivity's QR
 * scan button is shown or hidden according to an app setting and the scroll position.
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
import android.widget.TextView;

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

public class MerchantListFragment2 extends Fragment {

    View rootView;
    OfferDatabaseHelper merchantDatabase;
    RecyclerView merchantList;
    MerchantsAdapter adapter;
    TextView offerMessage;
    /**
     * The load task replaces this list with each database result. The adapter only ever receives
     * copies of it.
     */
    ArrayList<OfferDetail> merchants = new ArrayList<>();
    /**
     * Stays empty when the fragment has no arguments, and is passed unchanged to the database
     * query.
     */
    String categoryId = "";
    FirebaseAnalytics analytics;
    Bundle categoryArgs;
    Fragment merchantFragment;
    Bundle merchantArgs;
    String merchantName;
    LinearLayout ratingLayout;
    NestedScrollView scrollView;
    Button noThanksButton;
    Button sureIllRateButton;
    SharedPreferences feedbackPrefs;
    /**
     * One editor is shared by both rating buttons, and each applies its change at once.
     */
    SharedPreferences.Editor prefsEditor;
    ProgressBar loadingBar;

    @Override
    public void onResume() {
        super.onResume();
        analytics.setCurrentScreen(
                getActivity(),
                "CategoryMerchant",
                MerchantListFragment2.class.getSimpleName()
        );
        // Because this runs on every resume and not only on first creation, the grid is reloaded
        // whenever the user comes back from a merchant's offers. onCreateView has already run by
        // this point, so the views and the analytics instance used here exist.
        new MerchantLoadTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.currentScreen = "MERCHANTS";

        analytics = FirebaseAnalytics.getInstance(getActivity());

        rootView = inflater.inflate(R.layout.merchants, container, false);

        categoryArgs = getArguments();
        if(categoryArgs != null){
            categoryId = categoryArgs.getString("categoryId");
        }

        ((MainActivity)getActivity()).toolbarTitle.setText(categoryArgs.getString("category_name"));

        // The database helper is taken from getInstance, so the same helper is reused across
        // fragments.
        merchantDatabase = OfferDatabaseHelper.getInstance(getActivity());

        feedbackPrefs = getActivity().getSharedPreferences("feedbackPref", Context.MODE_PRIVATE);
        prefsEditor = feedbackPrefs.edit();

        // On first creation the adapter starts with an empty copy. Real data arrives only through
        // setMerchants in the load task.
        adapter = new MerchantsAdapter(getActivity(), new ArrayList<>(merchants), new MerchantsAdapter.MerchantClickListener() {
            @Override
            public void onMerchantSelected(OfferDetail detail) {

                merchantArgs = new Bundle();
                merchantFragment = new OffersListFragment();

                merchantName = detail.merchantName.toLowerCase();
                // Only the first letter of the lower-cased name is capitalised, e.g. "PIZZA HUT"
                // becomes "pizza hut" and then "Pizza hut". An empty name would throw at
                // charAt(0).
                merchantName = String.format("%1$s%2$s", Character.toUpperCase(merchantName.charAt(0)), merchantName.substring(1));
                ((MainActivity)getActivity()).toolbarTitle.setText(merchantName);

                // merchant_code is filled from merchantCode and passed as a string.
                merchantArgs.putString("merchant_code", "" + detail.merchantCode);
                // The category name and id are forwarded from this fragment's own arguments, not
                // from the merchant, so the offers screen keeps the category it was opened from.
                merchantArgs.putString("category_name_merchant", categoryArgs.getString("category_name"));
                merchantArgs.putString("merchant_name", detail.merchantName);
                merchantArgs.putString("categoryId", categoryArgs.getString("categoryId"));
                merchantFragment.setArguments(merchantArgs);
                ((MainActivity)getActivity()).showFragment(merchantFragment, merchantFragment.getClass().getSimpleName(), true);
            }
        });

        offerMessage = (TextView)rootView.findViewById(R.id.offerMessage);
        offerMessage.setVisibility(View.GONE);

        merchantList = (RecyclerView)rootView.findViewById(R.id.merchant_list);
        merchantList.setHasFixedSize(false);
        merchantList.addItemDecoration(new MerchantSpacingDecoration(18));
        merchantList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The grid stays hidden and the spinner visible until the first load's onPostExecute swaps
        // them.
        merchantList.setVisibility(View.GONE);

        scrollView = (NestedScrollView)rootView.findViewById(R.id.scrollView);
        loadingBar = (ProgressBar)rootView.findViewById(R.id.merchant_loading);
        loadingBar.setVisibility(View.VISIBLE);

        noThanksButton = (Button)rootView.findViewById(R.id.fb_noThanks);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingLayout.setVisibility(View.GONE);
                // Only "merchantRatingVisible" is cleared here, so "completed" stays false. The
                // panel stays hidden on later loads because onPostExecute checks this flag.
                prefsEditor.putBoolean("merchantRatingVisible", false);
                prefsEditor.apply();
            }
        });

        sureIllRateButton = (Button)rootView.findViewById(R.id.fb_sureIllRate);
        sureIllRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingLayout.setVisibility(View.GONE);
                // Setting "completed" hides the panel on every later load, whatever
                // "merchantRatingVisible" holds.
                prefsEditor.putBoolean("completed", true);
                prefsEditor.apply();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
                }
            }
        });

        // The button listeners read ratingLayout only when clicked, so assigning it after they are
        // set is enough.
        ratingLayout = (LinearLayout)rootView.findViewById(R.id.ratingLay);
        ratingLayout.setVisibility(View.GONE);

        merchantList.setAdapter(adapter);

        // The button is shown only when the "qr_code_scan_option" setting reads ENABLE in any
        // letter case and the button is not already on screen. A missing setting defaults to
        // DISABLE.
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE") && !((MainActivity)getActivity()).qrScanFab.isShown()){
            ((MainActivity)getActivity()).qrScanFab.show();
        }

        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    View view = v.getChildAt(v.getChildCount() - 1);
                    // diff is the gap between the bottom of the scroll content and the bottom of
                    // the visible area. For example, a child bottom of 2000, a view height of 800
                    // and a scrollY of 1200 give 0, which hides the button. Any other offset shows
                    // it again.
                    int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
                    if (diff == 0) {
                        ((MainActivity)getActivity()).qrScanFab.hide();
                    }else{
                        ((MainActivity)getActivity()).qrScanFab.show();
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * The String result is only a marker; onPostExecute reads the merchants field instead.
     */
    private class MerchantLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {

            merchants.clear();
            // The field is replaced with the list returned by the category query, rather than
            // filled in place.
            merchants = merchantDatabase.getMerchantsByCategory(categoryId);

           return "completed";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            merchantList.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            // A copy, since the next load clears this field's list off the UI thread.
            adapter.setMerchants(new ArrayList<>(merchants));
            adapter.notifyDataSetChanged();

            // The panel appears only when "completed" is false and "merchantRatingVisible" is
            // true, which is its default. Every other combination hides it.
            if(!feedbackPrefs.getBoolean("completed", false)){
                if(feedbackPrefs.getBoolean("merchantRatingVisible", true)){
                    ratingLayout.setVisibility(View.VISIBLE);
                }else{
                    ratingLayout.setVisibility(View.GONE);
                }
            }else{
                ratingLayout.setVisibility(View.GONE);
            }

            // Runs after the list was made visible above. An empty result swaps the grid for the
            // no-offers message; any other hides that message from an earlier load.
            if(merchants.size() == 0){
                merchantList.setVisibility(View.GONE);
                offerMessage.setVisibility(View.VISIBLE);
            }else{
                offerMessage.setVisibility(View.GONE);
            }

        }
    }

}
