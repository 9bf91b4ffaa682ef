/*
 * Posts login reminders on the days listed in the "weekends" preference, as long as no customer id
 * is stored and Constants.signInScreenShown is false. onHandleIntent runs on the IntentService
 * worker thread. It checks those conditions and today's English day abbreviation, requests the
 * reminder list from the API, and queues one WeekendNotificationTask per returned entry. Each task
 * turns its entry into a notification with the launcher icon as large icon, a picture or long-text
 * style, and IntroActivity or Login as the tap target. From Android O on, onCreate registers
 * channel offapop_channel_04, the same id the weekday reminders use, and starts the foreground.
 */
package com.renterio.offapop.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renterio.offapop.Constants;
import com.renterio.offapop.IntroActivity;
import com.renterio.offapop.Login;
import com.renterio.offapop.R;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.NotificationsResponse;
import com.renterio.offapop.utils.CollectionUtils;
import com.renterio.offapop.utils.CallUtils;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginReminderWeekendService extends IntentService {

    /**
     * Last notification built: the empty foreground one from onCreate, later replaced by each
     * reminder a task builds.
     */
    Notification notification;
    NotificationManager notificationManager;
    /**
     * Set anew in each onHandleIntent. The tasks read appDetailsPrefs, so it has to be assigned
     * before the first task starts.
     */
    SharedPreferences loginPrefs, appDetailsPrefs;
    /**
     * Shared style and picture fields. A task fills the one matching its image URL and hands that
     * same field to setStyle right after.
     */
    NotificationCompat.BigTextStyle bigTextStyle;
    NotificationCompat.BigPictureStyle bigPictureStyle;
    Bitmap picture = null;
    /**
     * Static posting-id counter shared across instances in the process. It starts at 1 and is
     * raised before each post, so the first reminder gets 2, one above the foreground id 1 used in
     * onCreate, and later ones get 3, 4 and so on.
     */
    private static int notificationCounter = 1;

    WeekendNotificationTask notificationTask;

    ApiClient apiProvider;
    Call<NotificationsResponse> notificationsCall;

    SimpleDateFormat dayFormat;

    public LoginReminderWeekendService() {
        // Names the IntentService worker thread. The string differs from the class name and serves
        // only as that thread's name.
        super("LoginReminderService");
        // Short English day name, e.g. "Sat", as the stored list writes them whatever the device's
        // language. It must equal a stored entry exactly.
        dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
    }

    /**
     * Runs one reminder's download, build and post in the background. It carries one entry's
     * fields and uses the enclosing service's prefs, style fields and notification manager.
     */
    private class WeekendNotificationTask
            extends AsyncTask<Void, Void, Void> {
        Context context;
        String title;
        String message;
        String imageUrl;
        int notificationId;
        /**
         * Passed with notificationId as extras on the tap intent.
         */
        String contest;

        private WeekendNotificationTask(Context context, int notificationId, String title, String message, String imageUrl, String contest) {
            this.context = context;
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
            this.notificationId = notificationId;
            this.contest = contest;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception, such as a malformed URL or a failed image fetch, is caught below and
            // printed. That entry gets no notification, and the remaining tasks are unaffected.
            try {
                PendingIntent contentIntent;
                // An empty URL means no image and so the long-text style; otherwise the image is
                // fetched and decoded into picture.
                if (!imageUrl.equalsIgnoreCase("")) {
                    // The stream closes when decoding finishes or throws.
                    try (InputStream image = (InputStream) new URL(imageUrl).getContent()) {
                        picture =
                                BitmapFactory.decodeStream(image);
                    }
                    bigPictureStyle =
                            new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(picture);
                    bigPictureStyle.setBigContentTitle(title);
                    bigPictureStyle.setSummaryText(message);
                } else {
                    bigTextStyle =
                            new NotificationCompat.BigTextStyle();
                    bigTextStyle.setBigContentTitle(title);
                    bigTextStyle.bigText(message);
                }
                // The introCompleted flag picks the tap target: IntroActivity while it is false,
                // Login once it is true.
                if (!appDetailsPrefs.getBoolean("introCompleted", false)) {
                    // Intents compare without their extras, so the notification id is the request
                    // code: each reminder keeps its own extras.
                    contentIntent =
                            PendingIntent.getActivity(getApplicationContext(), notificationId,
                                    new Intent(getApplicationContext(), IntroActivity.class)
                                            .putExtra("loginFromNotify", true)
                                            .putExtra("notificationId", notificationId)
                                            .putExtra("contest", this.contest),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    contentIntent =
                            PendingIntent.getActivity(getApplicationContext(), notificationId,
                                    new Intent(getApplicationContext(), Login.class)
                                            .putExtra("loginFromNotify", true)
                                            .putExtra("notificationId", notificationId)
                                            .putExtra("contest", this.contest),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // Posts on the channel registered in onCreate. The launcher icon is decoded for
                // each post as the large icon. Defaults and PRIORITY_MAX apply only below Android
                // O, where there is no channel.
                notification = new NotificationCompat.Builder(this.context, "offapop_channel_04")
                        .setTicker(getResources().getString(R.string.app_name))
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(ContextCompat.getColor(this.context, R.color.colorPrimary))
                        .setLargeIcon(
                                BitmapFactory.decodeResource(
                                        this.context
                                                .getResources(),
                                        R.mipmap.ic_launcher))
                        .setStyle(!imageUrl.equalsIgnoreCase("") ?
                                bigPictureStyle
                                : bigTextStyle)
                        .setContentIntent(contentIntent)
                        .setDefaults(
                                Notification.DEFAULT_LIGHTS
                                        | Notification.DEFAULT_SOUND
                                        | Notification.DEFAULT_VIBRATE)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .build();
                notificationCounter++;
                // Uses the counter, not the entry's id, as the posting id, so entries never
                // replace each other.
                notificationManager.notify(notificationCounter, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager =
                (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
        // Before Android O there is no channel and no foreground start.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {

            // Re-creating an existing channel id does not alter its importance, so repeating this
            // on each create keeps the user's channel settings.
            NotificationChannel channel =
                    new NotificationChannel("offapop_channel_04",
                            "Login Reminder",
                            NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
            // Empty placeholder required by startForeground, shown under id 1.
            notification = new NotificationCompat.Builder(this, "offapop_channel_04")
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            startForeground(1, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Fetched per intent, so a sign-in made since the last run is seen.
        appDetailsPrefs = getSharedPreferences("appDetails_pref", Context.MODE_PRIVATE);
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        // Skipped once a customer id is stored or while Constants.signInScreenShown is true.
        if (loginPrefs.getInt("customer_id", 0) != 0 || Constants.signInScreenShown) {
            return;
        }
        // The stored list defaults to Friday through Sunday. With both defaults, Mon–Thu match
        // only the weekday service and Fri–Sun only this one. Spaces around commas are dropped by
        // the split: "Sat , Sun" gives Sat and Sun.
        String weekends = appDetailsPrefs.getString("weekends", "Fri,Sat,Sun");
        List<String> days = Arrays.asList(weekends.split("\\s*,\\s*"));
        // On Saturday "Sat" is in the default list and the run continues; on Monday it stops here
        // before any request.
        if (!days.contains(dayFormat.format(Calendar.getInstance().getTime()))) return;

        apiProvider = ApiClient.getInstance();
        // Each intent needs its own Call, since a Retrofit Call can run only once.
        notificationsCall = apiProvider.getService().getNotifications();
        // Runs on the worker thread: execute() waits for the response, so the service stops only
        // after the reminders are handed to their tasks.
        Callback<NotificationsResponse> callback = new Callback<NotificationsResponse>() {
            @Override
            public void onFailure(Call<NotificationsResponse> call, Throwable e) {
                // Only the message, or "null" when there is none, is logged. No reminder appears
                // and there is no retry.
                Log.v("Notifications", e.getMessage() != null ? e.getMessage() : "null");
            }

            @Override
            public void onResponse(Call<NotificationsResponse> call, Response<NotificationsResponse> response) {
                // Only HTTP 200 with status 1 leads to reminders; any other reply ends the run
                // without output.
                if (response.code() == 200) {
                    if (response.body().status == 1) {
                        // One task per entry, each given the entry's server id, title,
                        // description, image and contest. A null image is turned into the empty
                        // string that selects the text style.
                        for (NotificationsResponse.Notification notification : CollectionUtils.emptyIfNull(response.body().notifications)) {
                            notificationTask =
                                    new WeekendNotificationTask(getApplicationContext(),
                                            notification.notificationId,
                                            notification.title,
                                            notification.description,
                                            notification.image != null ? notification.image : "",
                                            notification.contest);
                            // Tasks run one at a time, so they don't overlap on the shared style
                            // and picture fields.
                            notificationTask.execute();
                        }
                    }
                }
            }
        };
        CallUtils.executeInto(notificationsCall, callback);
    }
}
