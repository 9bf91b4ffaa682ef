/*
 * Shows the splash layout and sets up the app's background work when its view is created. Each
 * time, it starts the SyncAppDefaults service. It then schedules daily repeating alarms: the
 * OfferReminder service at 09:00, PendingCampaignReceiver at 10:00 and 19:00, and
 * AddFencingReceiver at 10:30. Each of these is guarded by a boolean in the "reminder" preferences
 * that is set once scheduling is done, so later launches skip it. The scheduling helpers use the
 * shared editor that onCreateView creates before calling them.
 */
package com.renterio.offapop.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.renterio.offapop.R;
import com.renterio.offapop.broadcast.receiver.AddFencingReceiver;
import com.renterio.offapop.broadcast.receiver.PendingCampaignReceiver;
import com.renterio.offapop.services.OfferReminder;
import com.renterio.offapop.services.SyncAppDefaults;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class SplashFragment extends Fragment {

    View rootView;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    FirebaseAnalytics analytics;

    /**
     * Daily repeating broadcast to PendingCampaignReceiver at hour:00. requestCode keeps the
     * PendingIntents apart, because the intents are otherwise identical and FLAG_UPDATE_CURRENT
     * would reuse one.
     */
    private void scheduleDailyAlarm(int hour, int requestCode) {

        Calendar calendar = Calendar.getInstance();
        // Trigger time is today at the given hour, with minute and second zeroed; milliseconds
        // keep their current value.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(getActivity(), PendingCampaignReceiver.class);
        // onCreateView passes request codes 3 and 4, giving one PendingIntent for 10:00 and
        // another for 19:00.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating lets the system shift delivery, and INTERVAL_DAY repeats it each day
        // from the first trigger.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    private void scheduleGeofencing() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(getActivity(), AddFencingReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(getActivity(), 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        // Set only after the alarm is registered, so onCreateView skips this on later launches.
        prefsEditor.putBoolean("geofencing_trigger", true);
        prefsEditor.apply();

    }

    private void scheduleReminder() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        PendingIntent pendingIntent;

        // From Android O, the reminder starts as a foreground service; earlier versions use a
        // plain service PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(getActivity(), 0, new Intent(getActivity(), OfferReminder.class), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), OfferReminder.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        // Written after scheduling, so later launches skip scheduleReminder.
        prefsEditor.putBoolean("reminder_set", true);
        prefsEditor.apply();

    }

    @Override
    public void onResume() {
        super.onResume();

        analytics.setCurrentScreen(getActivity(), "SplashScreen", SplashFragment.class.getSimpleName());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.splash_screen, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        prefs = getActivity().getSharedPreferences("reminder", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Intent sync = new Intent(getActivity(), SyncAppDefaults.class);
        // Unlike the alarms, the sync service is started every time this view is created.
        getActivity().startService(sync);

        ImageView logo = (ImageView) rootView.findViewById(R.id.logo_ic);
        LinearLayout appLayout = (LinearLayout) rootView.findViewById(R.id.appNameLay);

        if(! prefs.getBoolean("reminder_set", false)) {
            scheduleReminder();
        }

        // Both campaign alarms share this one flag, which is stored only after both are scheduled.
        if (!prefs.getBoolean("pending_campaign_reminder", false)) {

            scheduleDailyAlarm(10, 3);
            scheduleDailyAlarm(19, 4);

            prefsEditor.putBoolean("pending_campaign_reminder", true);
            prefsEditor.apply();

        }

        if(! prefs.getBoolean("geofencing_trigger", false)) {
            scheduleGeofencing();
        }

        return rootView;

    }

}
