/*
 * Builds a home screen with a two-column grid of categories and a banner pager of expiring offers,
 * with a label that follows the selected banner. onCreateView fills the grid at once from
 * getCategoryList and hides the content behind a progress bar. Each onResume schedules a
 * one-second timer that swaps the progress bar for the content. It also starts a background task
 * that reloads the grid with getSpecialCategories and the banners with getExpiringOffers.
 * updateFestivalPager shows the pager, indicator and label only while banner offers exist. When
 * the "qr_code_scan_option" preference is "ENABLE", the activity's QR scan button hides at the
 * bottom of the scroll and shows elsewhere.
 */
package com.renterio.offapop.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.adapter.CategoryAdapter;
import com.renterio.offapop.adapter.HomePagerAdapter;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Category;
import com.renterio.offapop.model.Offer;
import com.renterio.offapop.utils.decoration.CategorySpacingDecoration;
import com.renterio.offapop.utils.pageindicator.CirclePageIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CategoryFragment extends Fragment {

    View rootView;
    RecyclerView categoryList;
    StaggeredGridLayoutManager layoutManager;
    OfferDatabaseHelper offerRepository;
    ArrayList<Category> categories = new ArrayList<>();
    CategoryAdapter categoryAdapter;

    ViewPager festivalPager;
    HomePagerAdapter festivalAdapter;
    CirclePageIndicator pageIndicator;
    TextView offersNameText;
    NestedScrollView homeScrollView;
    FirebaseAnalytics analytics;

    Timer slideTimer;
    SlideTimerTask slideTask;
    /**
     * Timer.schedule takes its delay in milliseconds, so the content appears one second after each
     * resume.
     */
    private long slideDelay = 1000;

    LinearLayout categoriesLayout;
    ProgressBar loadingBar;

    ArrayList<Offer> festivalOffers = new ArrayList<>();

    private class SlideTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer runs tasks on its own thread, so the view changes are posted to the UI thread,
            // and they are skipped once the fragment has no activity.
            if(getActivity()!=null){

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reveal depends only on the fixed delay, not on whether the load task
                        // has finished.
                        loadingBar.setVisibility(View.GONE);
                        categoriesLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * The lists are read in the background; the fields and adapters take them in onPostExecute on
     * the UI thread, together with the notify calls.
     */
    private class CategoryLoadTask extends AsyncTask<String,Void,String> {

        ArrayList<Category> loadedCategories;
        ArrayList<Offer> loadedOffers;

        @Override
        protected String doInBackground(String... strings) {

            // These results replace the categories that onCreateView loaded from getCategoryList.
            loadedCategories = offerRepository.getSpecialCategories();
            loadedOffers = offerRepository.getExpiringOffers();

            return "completed";
        }

        @Override
        protected void onPostExecute(String s) {
            categories = loadedCategories;
            categoryAdapter.setCategories(categories);
            festivalOffers = loadedOffers;
            festivalAdapter.setBanners(festivalOffers);
            categoryAdapter.notifyDataSetChanged();
            // The banner adapter is notified only when there is at least one offer. With none,
            // updateFestivalPager hides the pager.
            if(festivalOffers.size()>0){
                festivalAdapter.notifyDataSetChanged();
            }
            // Called again here because the first call, in onCreateView, saw an empty banner list
            // and hid the pager.
            updateFestivalPager();
        }
    }//end of category load task

    /**
     * Holds the most recent task; onResume replaces it each time.
     */
    CategoryLoadTask loadTask = null;


    private void updateFestivalPager(){
        if(festivalOffers.size() > 0){
            offersNameText.setVisibility(View.VISIBLE);
            festivalPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);
            // The label starts on the first offer's expiryLabel, matching page 0.
            offersNameText.setText(festivalOffers.get(0).expiryLabel);
            festivalPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Reads the festivalOffers field at selection time, so it indexes the latest
                    // loaded list; selecting page 2 shows festivalOffers.get(2).expiryLabel.
                    offersNameText.setText(festivalOffers.get(position).expiryLabel);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }else {
            offersNameText.setVisibility(View.GONE);
            festivalPager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling drops the pending reveal if the fragment pauses within the delay. slideTimer
        // is null only before the first onResume.
        if(slideTimer!=null){
            slideTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.setCurrentScreen(getActivity(), "Category", CategoryFragment.class.getSimpleName());

        /**
         * set timer for slide status
         */
        slideTimer = new Timer();
        slideTask = new SlideTimerTask();
        slideTimer.schedule(slideTask,slideDelay);

        /**
         * load categories and banner offers in background
         */
        loadTask = new CategoryLoadTask();
        // Runs on every resume, so the grid and banners reload each time the fragment returns.
        if(loadTask.getStatus() != AsyncTask.Status.RUNNING)
            loadTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears a static screen marker on the activity.
        MainActivity.currentScreen = "";
        /**
         * get analytics instance
         */
        analytics = FirebaseAnalytics.getInstance(getActivity());

        rootView = inflater.inflate(R.layout.category_home,container,false);

        ((MainActivity)getActivity()).toolbarTitle.setText("OffaPOP");

        offerRepository = OfferDatabaseHelper.getInstance(getActivity());

        /**
         * view references
         */

        offersNameText = (TextView)rootView.findViewById(R.id.offers_name);

        /**
         * loading view
         */
        loadingBar = (ProgressBar)rootView.findViewById(R.id.category_loading);
        // The progress bar shows until SlideTimerTask fires.
        loadingBar.setVisibility(View.VISIBLE);

        /**
         * categories home layout
         */
        categoriesLayout = (LinearLayout)rootView.findViewById(R.id.categories);
        // The content stays hidden until the timer task makes it visible.
        categoriesLayout.setVisibility(View.GONE);

        /**
         * festival offers pager
         */
        festivalPager = (ViewPager)rootView.findViewById(R.id.today_festival_offer);
        // The adapter starts with the empty banner list, and the load task passes the real one
        // through setBanners.
        festivalAdapter = new HomePagerAdapter(getActivity(),festivalOffers);
        festivalPager.setAdapter(festivalAdapter);

        pageIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
        // The string resource must parse as a decimal number, or Float.valueOf throws
        // NumberFormatException.
        pageIndicator.setRadius(Float.valueOf(getActivity().getResources().getString(R.string.indicator_size)));
        pageIndicator.setStrokeColor(ContextCompat.getColor(getActivity(),R.color.common_bg));
        pageIndicator.setPageColor(ContextCompat.getColor(getActivity(),R.color.common_bg));
        pageIndicator.setFillColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
        // The indicator is bound after the pager has its adapter, so it reads the page count from
        // that adapter.
        pageIndicator.setViewPager(festivalPager);

        categoryList = (RecyclerView)rootView.findViewById(R.id.category_list);
        // Two columns that scroll vertically.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);
        categoryList.setLayoutManager(layoutManager);
        categoryList.setHasFixedSize(false);
        categoryList.addItemDecoration(new CategorySpacingDecoration(4));
        categoryAdapter = new CategoryAdapter(getActivity(),categories);
        categoryList.setAdapter(categoryAdapter);
        // With nested scrolling off, the grid moves with the surrounding NestedScrollView instead
        // of scrolling on its own.
        categoryList.setNestedScrollingEnabled(false);
        categoryList.setFocusable(false);

        // This query runs on the UI thread so the grid has content at once; the load task later
        // swaps in getSpecialCategories.
        categories = offerRepository.getCategoryList();
        categoryAdapter.setCategories(categories);
        categoryAdapter.notifyDataSetChanged();

        homeScrollView = (NestedScrollView)rootView.findViewById(R.id.homeScroll);

        /**
         * qr scan fab show
         */
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            // Shows the button only when it is not already visible.
            if (!((MainActivity) getActivity()).qrScanFab.isShown())
                ((MainActivity) getActivity()).qrScanFab.show();
        }

        /**
         * if qr scan option enabled, toggle the fab when the scroll reaches the bottom
         */
        if(((MainActivity)getActivity()).appDetailsPrefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            homeScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // diff is zero only when the last child's bottom meets the visible bottom
                    // edge. For example, bottom 2000, height 800 and scrollY 1200 gives 0 and
                    // hides the button, while scrollY 1100 gives 100 and shows it.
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

        // festivalOffers is still empty here, so this hides the pager, indicator and label until
        // the load task calls it again.
        updateFestivalPager();

        return rootView;
    }
}
