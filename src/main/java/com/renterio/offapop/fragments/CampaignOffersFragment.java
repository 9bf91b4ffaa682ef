/*
 * Shows a merchant's offers as up to two tabs, personal and store, after a background task reads
 * both lists from the local offer database. onCreateView reads the merchant name from the
 * arguments, hides the pager, tabs and empty text, sets up an empty tab adapter and starts the
 * load. onPostExecute adds one tab for each non-empty list and shows the pager. When both lists
 * are empty it shows a dialog that closes the activity instead. When either list has entries it
 * also starts the store visit sync service.
 */
package com.renterio.offapop.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renterio.offapop.CampaignDailyOffers;
import com.renterio.offapop.R;
import com.renterio.offapop.adapter.TabPagerAdapter2;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.MerchantMessage;
import com.renterio.offapop.model.SelectionGroup;
import com.renterio.offapop.services.SyncStoreVisits;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class CampaignOffersFragment extends Fragment {

    private TextView emptyText;

    View rootView;
    private TabLayout tabLayout;
    private ViewPager offersPager;
    private TabPagerAdapter2 pagerAdapter;
    Fragment personalFragment;
    OfferDatabaseHelper offerRepository;
    /**
     * Both lists are replaced whole by the load task, so these empty lists only matter until it
     * finishes.
     */
    ArrayList<MerchantMessage> personalOffers = new ArrayList<>();
    ArrayList<SelectionGroup> storeOffers = new ArrayList<>();
    /**
     * Stays empty when there are no arguments; Bundle.getString returns null for a missing key, so
     * arguments without "merchant_name" leave it null.
     */
    String merchantName = "";
    Bundle args;
    FirebaseAnalytics analytics;

    AlertDialog.Builder dialogBuilder;

    private class OffersLoadTask extends AsyncTask<String ,Void,String> {

        @Override
        protected String doInBackground(String... strings) {
            // Both queries run off the UI thread. The returned string is not read by
            // onPostExecute.
            personalOffers = offerRepository.getMerchantMessages(merchantName);
            storeOffers = offerRepository.getShopCategories();
            return "completed";
        }

        //we have execution result and update ui
        @Override
        protected void onPostExecute(String result) {
            // The user left before the load finished: there is no screen to fill.
            if(getActivity() == null) {
                return;
            }
            // Four cases. Both lists non-empty gives two tabs, personal first. One non-empty list
            // gives a single tab. Neither gives the dialog. For example, 3 personal and 0 store
            // offers adds only "Personal Offer".
            if(personalOffers.size() > 0 && storeOffers.size() > 0) {
                offersPager.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                // personalFragment already carries this fragment's arguments from onCreateView,
                // while each store tab is created here without arguments.
                pagerAdapter.addFragment(personalFragment,"Personal Offer");
                pagerAdapter.addFragment(new StoreOffersFragment(),"Store Offer");
                // The adapter started empty, so this notify is what makes the tabs appear; the
                // TabLayout follows through setupWithViewPager.
                pagerAdapter.notifyDataSetChanged();
            }
            else if(personalOffers.size() > 0) {
                offersPager.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                pagerAdapter.addFragment(personalFragment,"Personal Offer");
                pagerAdapter.notifyDataSetChanged();
            }else if(storeOffers.size() > 0) {
                offersPager.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);

                pagerAdapter.addFragment(new StoreOffersFragment(),"Store Offer");
                pagerAdapter.notifyDataSetChanged();
            }
            else {
                offersPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                // The empty text stays hidden here too, so the dialog is the only feedback.
                emptyText.setVisibility(View.GONE);
                showNoOffersDialog();
            }

            /**
             * start the store visit sync service when any offer was found
             */
            if(personalOffers.size() > 0 || storeOffers.size() > 0) {

                Intent syncIntent = new Intent(getActivity(), SyncStoreVisits.class);
                getActivity().startService(syncIntent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // analytics is assigned in onCreateView, which runs before onResume.
        analytics.setCurrentScreen(getActivity(), "CampaignStoreOffers", CampaignOffersFragment.class.getSimpleName());
    }
    public void showNoOffersDialog(){
        // The ContextThemeWrapper applies R.style.Dialogtheme to the dialog.
        dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.Dialogtheme));

        dialogBuilder.setTitle(getResources().getString(R.string.info_title));
        dialogBuilder.setMessage(R.string.qr_no_offer_message);
        dialogBuilder.setPositiveButton("Okay",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                try {
                    // Closing the host activity leaves the screen once there is nothing to show. A
                    // NullPointerException from a detached fragment is caught and ignored.
                    getActivity().finish();
                } catch (NullPointerException e) {

                }
            }
        });
        dialogBuilder.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears a static filter on the activity class each time the view is built.
        CampaignDailyOffers.currentFilter="";
        /**
         * get analytics instance
         */
        analytics = FirebaseAnalytics.getInstance(getActivity());

        /**
         * layout inflater
         */
        rootView = inflater.inflate(R.layout.campaign_daily_offers_frag, container, false);
        /**
         * store name bundle
         */
        args = this.getArguments();
        if(args!=null){
            merchantName = args.getString("merchant_name");
        }

        ApiClient.getInstance();
        offerRepository = OfferDatabaseHelper.getInstance(getActivity());

        offersPager = (ViewPager)rootView.findViewById(R.id.qrCodeOfferPager);
        // The pager, tabs and empty text all start hidden, and the load task decides which become
        // visible.
        offersPager.setVisibility(View.GONE);
        tabLayout = (TabLayout)rootView.findViewById(R.id.qrOffersTab);
        tabLayout.setVisibility(View.GONE);
        emptyText = (TextView)rootView.findViewById(R.id.noQrOffers);
        emptyText.setVisibility(View.GONE);

        personalFragment = new PersonalOffersFragment2();
        // Shares the same bundle, so the personal tab receives the same "merchant_name" key.
        personalFragment.setArguments(args);

        // Uses the child fragment manager because the tab fragments are nested inside this
        // fragment.
        pagerAdapter = new TabPagerAdapter2(getChildFragmentManager());
        offersPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(offersPager);



        //run the background thread to execute task
        // Loads once per view creation, not on resume.
        new OffersLoadTask().execute();

        return rootView;
    }
}
