/*
 * Refreshes server-driven settings each time an intent is handled. Four Retrofit requests are
 * enqueued one after another without waiting, so their callbacks may arrive in any order after
 * onHandleIntent has returned. Date matchers and message blocking words replace the whole contents
 * of their local tables. Default values and app preferences go into the appDetails_pref and
 * feedbackPref shared preferences. Only the default-values reply goes on to scheduleLoginReminder,
 * which sets the daily weekday and weekend alarms from hours stored in appDetails_pref.
 */
package com.renterio.offapop.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.DateMatcherResponse;
import com.renterio.offapop.api.model.MessageBlockingResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.utils.DateUtils;
import com.google.gson.JsonObject;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * IntentService runs onHandleIntent on a worker thread, but each enqueue returns at once, so all
 * storage work here happens later in Retrofit callbacks rather than on that thread.
 */
public class SyncAppDefaults extends IntentService {
    SharedPreferences appDetailsPrefs, feedbackPrefs;
    /**
     * One editor is shared by the default-values and app-preference callbacks. Puts left pending
     * by one, for instance when an exception stops it before apply, are written by the other's
     * next apply.
     */
    SharedPreferences.Editor appDetailsEditor;
    SharedPreferences.Editor feedbackEditor;
    OfferDatabaseHelper localDb;
    Call<JsonObject> defValuesCall, appPrefCall;
    Call<DateMatcherResponse> dateMatcherCall;
    Call<MessageBlockingResponse> msgBlockingCall;
    ApiClient api;

    public SyncAppDefaults() {
        super("SyncAppDefaults");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        localDb = OfferDatabaseHelper.getInstance(this);
        api = ApiClient.getInstance();
        getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        appDetailsPrefs = getSharedPreferences("appDetails_pref", Context.MODE_PRIVATE);
        appDetailsEditor = appDetailsPrefs.edit();
        feedbackPrefs = getSharedPreferences("feedbackPref", Context.MODE_PRIVATE);
        feedbackEditor = feedbackPrefs.edit();

        // Get date matcher list
        dateMatcherCall = api.getService().getDateMatcher();
        dateMatcherCall.enqueue(new Callback<DateMatcherResponse>() {
            @Override
            public void onResponse(@NonNull Call<DateMatcherResponse> call, @NonNull Response<DateMatcherResponse> response) {
                // Status 1 in the body marks a usable list; any other HTTP code or status leaves
                // the existing date_matcher rows in place.
                if (response.code() == 200 && response.body().status == 1) {
                    // The table is emptied before inserting, so entries dropped on the server do
                    // not linger; this is a full replace, not a merge.
                    localDb.clearTable("date_matcher");  // CLEAR PREVIOUS VALUES
                    localDb.insertDateMatchers(response.body());
                }
            }
            @Override
            public void onFailure(@NonNull Call<DateMatcherResponse> call, @NonNull Throwable throwable) {
                // On network failure nothing is stored and the previous rows stay; a null message
                // is logged as the text null.
                Log.v("dateMatcher", throwable.getMessage() != null ? throwable.getMessage() : "null");
            }
        });

        // Get default values from server
        defValuesCall = api.getService().getDefaultValues();
        defValuesCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                try{
                    // Only a 200 writes values. A missing key or wrong type throws inside the try,
                    // so the writes from that point on are skipped and the catch prints the trace.
                    if (response.code() == 200) {
                        appDetailsEditor.putInt("no_of_days", response.body().get("no_of_days").getAsInt());
                        appDetailsEditor.putInt("days_back_read_sms", response.body().get("days_back_read_sms").getAsInt());
                        appDetailsEditor.putBoolean("allowSenderWithDigit", response.body().get("allowSenderWithDigit").getAsBoolean());
                        appDetailsEditor.putBoolean("settingsEnable", response.body().get("settingsEnable").getAsBoolean());
                        appDetailsEditor.putBoolean("feedbackEnable", response.body().get("feedbackEnable").getAsBoolean());

                        // Keeps just the hour: with these patterns a weekdayTime of 20:30:00
                        // becomes 20, so minutes are dropped and the alarm later fires at 20:00.
                        String tempWeekdayTime = DateUtils.formatDate(response.body().get("loginNotification").getAsJsonObject().get("weekdayTime").getAsString(),"HH:mm:ss", "HH");
                        String tempWeekendTime = DateUtils.formatDate(response.body().get("loginNotification").getAsJsonObject().get("weekendTime").getAsString(),"HH:mm:ss", "HH");
                        appDetailsEditor.putInt("weekdayTime", Integer.valueOf(tempWeekdayTime));
                        appDetailsEditor.putInt("weekendTime", Integer.valueOf(tempWeekendTime));
                        appDetailsEditor.putString("weekdays", response.body().get("loginNotification").getAsJsonObject().get("weekdays").getAsString());
                        appDetailsEditor.putString("weekends", response.body().get("loginNotification").getAsJsonObject().get("weekends").getAsString());
                        // apply writes to disk asynchronously but updates the in-memory values at
                        // once, so the getInt reads before scheduleLoginReminder already see the
                        // new hours.
                        appDetailsEditor.apply();

                        //Feedback Rating Enable Counts
                        feedbackEditor.putInt("ratingEnableCount", response.body().get("ratingEnableCount").getAsInt());

                        // A stored counter above the new threshold restarts from 0. With
                        // ratingEnableCount 5, a merchantAppOpenCount of 8 becomes 0 while a count
                        // of 3 is kept; the details counter follows the same rule.
                        if(feedbackPrefs.getInt("merchantAppOpenCount",0) > response.body().get("ratingEnableCount").getAsInt()){
                           feedbackEditor.putInt("merchantAppOpenCount",0);
                        }
                        if(feedbackPrefs.getInt("detailsAppOpenCount", 0)> response.body().get("ratingEnableCount").getAsInt()){
                            feedbackEditor.putInt("detailsAppOpenCount", 0) ;
                        }

                        feedbackEditor.apply();
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }

                // This runs after the try/catch, so a non-200 reply or a parse error still
                // reschedules both alarms, using stored hours or the defaults 20 and 9; only
                // onFailure skips it. Type 1 is the weekday alarm and type 2 the weekend one.
                scheduleLoginReminder("weekdayTime", appDetailsPrefs.getInt("weekdayTime", 20), 1);
                scheduleLoginReminder("weekendTime", appDetailsPrefs.getInt("weekendTime", 9), 2);
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                Log.v("defValues", throwable.getMessage() != null ? throwable.getMessage() : "null");
            }
        });

        // Get app preferences
        appPrefCall = api.getService().getAppPreference();
        appPrefCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                try {
                    // Requires both HTTP 200 and a status field of 1; a body without status throws
                    // and is caught below.
                    if (response.code() == 200 && response.body().get("status").getAsInt() == 1) {
                        appDetailsEditor.putBoolean("qr_code_enable", response.body().get("qr_code_enable").getAsBoolean());
                        appDetailsEditor.putString("qr_code_scan_option", response.body().get("qr_code_scan_option").getAsString());
                        appDetailsEditor.apply();
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                Log.v("appPref", throwable.getMessage() != null ? throwable.getMessage() : "null");
            }
        });

        // Get message blocking words list
        msgBlockingCall = api.getService().getMessageBlockingWords();
        msgBlockingCall.enqueue(new Callback<MessageBlockingResponse>() {
            @Override
            public void onResponse(@NonNull Call<MessageBlockingResponse> call, @NonNull Response<MessageBlockingResponse> response) {
                // Same replace-all pattern as the date matchers, applied to message_blocking_word.
                if (response.code() == 200 && response.body().status == 1) {
                    localDb.clearTable("message_blocking_word");  // CLEAR PREVIOUS VALUES
                    localDb.insertBlockingWords(response.body());
                }
            }
            @Override
            public void onFailure(@NonNull Call<MessageBlockingResponse> call, @NonNull Throwable throwable) {
                Log.v("msgBlockingWords", throwable.getMessage() != null ? throwable.getMessage() : "null");
            }
        });
    }


    /**
     * Sets a daily repeating alarm at hour:00:00, from tomorrow once today's has passed.
     * serviceType 1 targets the weekday service and any other value the weekend service.
     * serviceType is also the PendingIntent request code, so a second call with the same type
     * updates the existing alarm instead of adding another.
     */
    private void scheduleLoginReminder(String action, int hour, int serviceType) {

        // If the hour has already passed today, the first trigger is tomorrow's: a time in the
        // past would make AlarmManager fire it right away.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        // Example: with hour 20 and the time now 21:15, 20:00 today is already past, so the first
        // alarm is tomorrow at 20:00; at 19:00 it stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intentLoginReminder;
        if(serviceType == 1){
            intentLoginReminder = new Intent(this, LoginReminderWeekdayService.class);
            intentLoginReminder.setAction(action);
        }else{
            intentLoginReminder = new Intent(this, LoginReminderWeekendService.class);
            intentLoginReminder.setAction(action);
        }

        PendingIntent loginReminderIntent = null;

        // From Android O the alarm starts the service through getForegroundService, which requires
        // that service to call startForeground shortly after starting; earlier versions use a
        // plain service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            loginReminderIntent = PendingIntent.getForegroundService(this, serviceType, intentLoginReminder, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            loginReminderIntent = PendingIntent.getService(this, serviceType , intentLoginReminder, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating lets the system shift delivery to batch alarms, so the reminder lands
        // near the hour rather than exactly on it. RTC_WAKEUP wakes the device, and the interval
        // is one day.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, loginReminderIntent);

    }

}
