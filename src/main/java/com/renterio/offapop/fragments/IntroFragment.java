/*
 * Builds the first-run intro: a ViewPager whose pages are plain TextViews made from the
 * intro_pages string array, plus a progress bar that gives way to the start button once the host
 * IntroActivity reports the sync done. The sync can finish before or after the view exists, so
 * both paths end in onCategoriesSynced: IntroActivity calls it directly, and onCreateView calls it
 * when categoriesSynced is already set. Tapping the button runs finishIntro, which saves the flag,
 * starts Login with this fragment's arguments as extras and finishes the host.
 */
package com.renterio.offapop.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renterio.offapop.IntroActivity;
import com.renterio.offapop.Login;
import com.renterio.offapop.R;

/**
 * First-run intro pages, shown by IntroActivity until appDetails_pref "introCompleted" is true.
 * "Get started" shows once the categories are synced; it ends the intro, which is the only place
 * introCompleted becomes true, and opens Login with the arguments IntroActivity handed over
 * (loginFromNotify, notificationId, contest).
 */
public class IntroFragment extends Fragment {

    View rootView;
    ViewPager introPager;
    ProgressBar syncProgress;
    Button startButton;
    SharedPreferences appDetailsPrefs;

    /**
     * Called by IntroActivity when the categories and merchants are stored. The view may not exist
     * yet; onCreateView then reads IntroActivity.categoriesSynced instead.
     */
    public void onCategoriesSynced() {
        // startButton is assigned after syncProgress in onCreateView, so a non-null button means
        // both views exist; before that the call does nothing.
        if (startButton != null) {
            syncProgress.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.intro_frag, container, false);

        appDetailsPrefs = getActivity().getSharedPreferences("appDetails_pref", Context.MODE_PRIVATE);

        final String[] pages = getResources().getStringArray(R.array.intro_pages);
        introPager = (ViewPager) rootView.findViewById(R.id.introPager);
        introPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so identity is the
                // whole test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setGravity(Gravity.CENTER);
                // Padding is in pixels; setTextSize(20) is in scaled pixels (sp).
                page.setPadding(48, 48, 48, 48);
                page.setTextSize(20);
                page.setText(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are removed again, so only the pages near the current one
                // stay attached.
                container.removeView((View) object);
            }
        });

        syncProgress = (ProgressBar) rootView.findViewById(R.id.introSyncing);
        startButton = (Button) rootView.findViewById(R.id.introStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishIntro();
            }
        });

        // The cast requires IntroActivity as the host.
        if (((IntroActivity) getActivity()).categoriesSynced) {
            onCategoriesSynced();
        } else {
            syncProgress.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Marks the intro completed and goes on to Login, passing the notification extras on.
     */
    private void finishIntro() {
        // The flag is set before Login starts, so the next launch skips the intro; apply() writes
        // it in the background.
        appDetailsPrefs.edit().putBoolean("introCompleted", true).apply();

        Intent login = new Intent(getActivity(), Login.class);
        if (getArguments() != null) {
            // Arguments are absent when IntroActivity passed none; Login then starts with no
            // extras.
            login.putExtras(getArguments());
        }
        startActivity(login);
        // Finishing the host keeps the back key from returning to the intro.
        getActivity().finish();
    }
}
