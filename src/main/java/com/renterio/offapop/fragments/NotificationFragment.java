/*
 * Builds a tabbed pager of offer lists: an optional JIT tab, then today, expiring soon and
 * personal offers. It also records in MainActivity whether the screen was reached from a
 * notification. When it was, and a customer id is stored, it sends the customer and city ids, the
 * device ANDROID_ID and the app version to an audit endpoint. The response is ignored and failures
 * are only logged.
 */
package com.renterio.offapop.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.adapter.TabPagerAdapter2;
import com.renterio.offapop.api.ApiClient;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationFragment extends Fragment {

    View rootView;
    Bundle arguments;
    private ViewPager notificationPager;
    private TabPagerAdapter2 pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Filled from the package info before the audit call and sent with it. The fields stay 0 and
     * null if the lookup fails.
     */
    int versionCode;
    String versionName;
    Call<JsonObject> requestCall;
    ApiClient apiService;
    SharedPreferences appPrefs;
    FirebaseAnalytics analytics;

    @Override
    public void onResume() {
        super.onResume();
        analytics.setCurrentScreen(
                getActivity(),
                "NotificationScreen",
                NotificationFragment.class.getSimpleName()
        );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        arguments = getArguments();
        if (arguments != null) {
            // Only the presence of "expirySoon" or "jitOffer" matters, not its value. Any other
            // arguments, or none, count as "TODAY OFFER".
            if (arguments.containsKey("expirySoon") || arguments.containsKey("jitOffer")) {
                MainActivity.currentScreen = "FROM NOTIFICATION";
            } else {
                MainActivity.currentScreen = "TODAY OFFER";
            }
        } else {
            MainActivity.currentScreen = "TODAY OFFER";
        }

        rootView = inflater.inflate(R.layout.todays_camp_notifications, container, false);

        appPrefs = getActivity().getSharedPreferences("appDetails_pref", Context.MODE_PRIVATE);

        ((MainActivity) getActivity()).toolbarTitle.setText("Notification");
        analytics = FirebaseAnalytics.getInstance(getActivity());
        apiService = ApiClient.getInstance();

        notificationPager = (ViewPager) rootView.findViewById(R.id.notificationPager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.notificationTab);

        pagerAdapter = new TabPagerAdapter2(getChildFragmentManager());
        // Tabs appear in the order they are added. The JIT tab comes first only when "jitEnable"
        // in "appDetails_pref" is true, making four tabs; otherwise there are three.
        if(appPrefs.getBoolean("jitEnable", false)) {
            pagerAdapter.addFragment(new JitFragment(), "JIT");
        }
        pagerAdapter.addFragment(new TodayExpiringFragment(), "Today");
        pagerAdapter.addFragment(new ExpiringSoonFragment(), "Expiry Soon");
        pagerAdapter.addFragment(new PersonalOffersFragment(), "Personal");

        notificationPager.setAdapter(pagerAdapter);
        // The tab titles come from the names given to addFragment above.
        tabLayout.setupWithViewPager(notificationPager);

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A customer_id of 0, which is also the default when none is stored, skips the audit. The
        // check relies on currentScreen having been set earlier in this method.
        if (MainActivity.currentScreen.equalsIgnoreCase("FROM NOTIFICATION") && ((MainActivity)getActivity()).loginPrefs.getInt("customer_id", 0) != 0) {
            requestCall = apiService.getService().auditAppUsers(((MainActivity) getActivity()).loginPrefs.getInt("customer_id", 0), ((MainActivity) getActivity()).loginPrefs.getInt("city_id", 0), Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID), versionCode, versionName);
            // The call is enqueued, so it runs asynchronously and onCreateView returns without
            // waiting. Success needs no handling.
            requestCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Throwables without a message are logged as the literal text "null".
                    Log.v("UsersAudit", t.getMessage() != null ? t.getMessage() : "null");
                }
            });
        }

        return rootView;
    }

}
