/*
 * Shows a rate-the-app screen whose message depends on the stored "completed" flag in the
 * feedbackPref preferences, and wires two buttons to it. The rate button saves the flag, switches
 * the message at once and opens the store listing, falling back to the web listing when no app
 * handles the market link. The other button pops the fragment manager's back stack. The fragment
 * assumes a MainActivity host, whose toolbar title and currentScreen it sets when its view is
 * built, and it reports the screen to Firebase Analytics on each resume.
 */
package com.renterio.offapop.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Feedback screen behind the drawer's Feedback item. It offers the same rate-the-app choice as the
 * rating prompt of the merchant lists and offer details: "Sure I'll rate" sets feedbackPref
 * "completed" and opens the store page, "No thanks" leaves the screen.
 */
public class FeedbackFragment extends Fragment {

    View rootView;
    TextView feedbackMessage;
    Button noThanksButton, rateButton;
    SharedPreferences feedbackPrefs;
    /**
     * One editor, taken when the view is built, serves every tap of the rate button; apply()
     * writes in the background.
     */
    SharedPreferences.Editor prefsEditor;
    FirebaseAnalytics analytics;

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen logs it again; analytics is set in
        // onCreateView, which the fragment lifecycle runs first.
        analytics.setCurrentScreen(getActivity(), "Feedback", FeedbackFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // MainActivity's back handling pops the back stack for this value.
        MainActivity.currentScreen = "FEEDBACK";
        rootView = inflater.inflate(R.layout.feedback_frag, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        ((MainActivity) getActivity()).toolbarTitle.setText("Feedback");

        feedbackPrefs = getActivity().getSharedPreferences("feedbackPref", Context.MODE_PRIVATE);
        prefsEditor = feedbackPrefs.edit();

        feedbackMessage = (TextView) rootView.findViewById(R.id.feedbackMessage);
        // The message is chosen only here, from the stored flag; after a tap the rate handler
        // changes it itself, so the thanks text shows without rebuilding the view.
        if (feedbackPrefs.getBoolean("completed", false)) {
            feedbackMessage.setText(R.string.feedback_thanks);
        } else {
            feedbackMessage.setText(R.string.feedback_ask);
        }

        noThanksButton = (Button) rootView.findViewById(R.id.fb_noThanks);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves by popping the latest back-stack entry rather than finishing the
                // activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        rateButton = (Button) rootView.findViewById(R.id.fb_sureIllRate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the other screens: once "completed" is true no rating prompt shows again.
                prefsEditor.putBoolean("completed", true);
                prefsEditor.apply();
                feedbackMessage.setText(R.string.feedback_thanks);
                try {
                    // A device without an app for market links throws ActivityNotFoundException
                    // here, and the catch opens the same listing over https.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
                }
            }
        });

        return rootView;
    }
}
