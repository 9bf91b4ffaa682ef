/*
 * Builds the settings screen inside MainActivity. onCreateView marks the activity's static
 * currentScreen, sets the toolbar title, and opens the privacy policy on a tap. Three icons open
 * external pages; Instagram and YouTube try an app first and fall back to the web address. It also
 * shows the app version. Three switches mirror booleans in the "settingsPref" preferences: each is
 * read with a default of true and written back through one shared editor on every change.
 */
package com.renterio.offapop.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.PrivacyPolicy;
import com.renterio.offapop.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsFragment extends Fragment {

    View rootView;
    SharedPreferences prefs;
    /**
     * One editor, created in onCreateView and shared by all three switch listeners; each change is
     * written with apply, which saves in the background.
     */
    SharedPreferences.Editor prefsEditor;
    Switch pushSwitch, expirySwitch, weekendSwitch;
    TextView versionText, privacyText;
    ImageView facebookIcon, instagramIcon, youtubeIcon;
    FirebaseAnalytics analytics;

    @Override
    public void onResume() {
        super.onResume();

        analytics.setCurrentScreen(getActivity(), "Settings", SettingsFragment.class.getSimpleName());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // A static field on the activity, set each time this view is created.
        MainActivity.currentScreen = "SETTINGS";
        rootView = inflater.inflate(R.layout.settings_activity, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        ((MainActivity)getActivity()).toolbarTitle.setText("Settings");
        prefs = getActivity().getSharedPreferences("settingsPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        versionText = (TextView) rootView.findViewById(R.id.appVersion);

        privacyText = (TextView) rootView.findViewById(R.id.privacyPolicy);
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PrivacyPolicy.class));
            }
        });

        facebookIcon = (ImageView) rootView.findViewById(R.id.facebook);
        facebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                // The link is chosen by getFacebookUrl at tap time, so it follows whatever app is
                // installed at that moment.
                facebookIntent.setData(Uri.parse(getFacebookUrl(getActivity())));
                startActivity(facebookIntent);
            }
        });

        instagramIcon = (ImageView) rootView.findViewById(R.id.instagram);
        instagramIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.instagram.com/example_app/");
                Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Restricting the intent to that package makes startActivity throw
                // ActivityNotFoundException when the app is absent; the catch then opens the same
                // address with no package set.
                instagramIntent.setPackage("com.instagram.android");
                try {
                    startActivity(instagramIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_app/")));
                }
            }
        });

        youtubeIcon = (ImageView) rootView.findViewById(R.id.youtube);
        youtubeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vnd.youtube scheme is only handled by an app that registers it, hence the
                // try around startActivity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://EXAMPLEVID0"));
                // As for Instagram: without an app for the vnd.youtube scheme the video's web page
                // opens instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=EXAMPLEVID0")));
                }
            }
        });

        try {
            // Looks up this app's own package to read its versionName; the catch below shows a
            // fixed string if the lookup fails.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText.setText(String.format("%1$s", pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText(String.format("%1$s", "1.1.3"));
        }

        pushSwitch = (Switch) rootView.findViewById(R.id.push_noti_pref);
        // Defaults to true, so a switch the user has never touched shows as on.
        pushSwitch.setChecked( prefs.getBoolean("pushNotifyPref", true));
        // The listener is attached after setChecked, so setting the stored value does not write it
        // back.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("pushNotifyPref", isChecked);
                prefsEditor.apply();
            }
        });

        expirySwitch = (Switch) rootView.findViewById(R.id.exp_noti_pref);
        expirySwitch.setChecked(prefs.getBoolean("expiryNotifyPref", true));
        expirySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("expiryNotifyPref", isChecked);
                prefsEditor.apply();
            }
        });

        weekendSwitch = (Switch) rootView.findViewById(R.id.weekend_notify_pref);
        weekendSwitch.setChecked(prefs.getBoolean("weekendNotifyPref", true));
        weekendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("weekendNotifyPref", isChecked);
                prefsEditor.apply();
            }
        });

        return rootView;

    }

    /**
     * Picks the Facebook link by checking the installed app with the package
     * "com.facebook.katana". A versionCode of 3002850 or more gives the facewebmodal link that
     * wraps the web address, and 3002849 gives the page-id link. If the package is missing,
     * NameNotFoundException is thrown and the plain web address is returned.
     */
    public String getFacebookUrl(Context context) {
        String FACEBOOK_URL = "https://www.facebook.com/100000000000000";
        String FACEBOOK_PAGE_ID = "100000000000000";
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web URL
        }
    }

}
