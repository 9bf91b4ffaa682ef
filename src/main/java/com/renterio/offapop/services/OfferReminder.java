/*
 * Tells the user how many offers expire today and starts follow-up services. onHandleIntent counts
 * today's expiring offers from the local database and, if there are any, posts one long-text
 * notification through showNotification. It then starts SyncCampaignOffers when a customer id is
 * stored, and WeekendService on Saturdays. On Android O and later, onCreate creates channel
 * offapop_channel_01 and starts the foreground before any intent arrives, and the reminders post
 * on that same channel.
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
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renterio.offapop.IntroActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.TodaysOffers;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Offer;

import java.util.ArrayList;
import java.util.Calendar;

public class OfferReminder extends IntentService {

    Notification notification;
    NotificationManager notificationManager;
    /**
     * Assigned in onHandleIntent before showNotification reads it; calling showNotification
     * earlier would fail inside its try block.
     */
    SharedPreferences loginPrefs;
    OfferDatabaseHelper localDatabase;
    /**
     * Static posting-id counter, raised before each post, so ids run 101, 102 and so on within one
     * process.
     */
    private static int notificationCounter = 100;
    NotificationCompat.BigTextStyle textStyle;

    public OfferReminder() {
        super("OfferReminder");
    }

    /**
     * Relies on loginPrefs and notificationManager already being set. Any exception while building
     * or posting is caught and printed, and no notification appears.
     */
    public void showNotification(String title, String contentText) {
        try {
            textStyle =
                    new NotificationCompat.BigTextStyle();
            textStyle.setBigContentTitle(title);
            textStyle.bigText(contentText);
            PendingIntent contentIntent;
            // Only a stored customer id together with a nonzero active_status leads to
            // TodaysOffers; otherwise the tap opens IntroActivity. With request code 0 and
            // FLAG_UPDATE_CURRENT, all reminders with the same target share one PendingIntent.
            if (loginPrefs.getInt("customer_id", 0) != 0 &&
                    loginPrefs.getInt("active_status", 0) != 0) {
                contentIntent =
                        PendingIntent.getActivity(getApplicationContext(), 0,
                                new Intent(getApplicationContext(), TodaysOffers.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent =
                        PendingIntent.getActivity(getApplicationContext(), 0,
                                new Intent(getApplicationContext(), IntroActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Must use the channel id created in onCreate. Defaults and PRIORITY_MAX only matter
            // below Android O.
            notification = new NotificationCompat.Builder(this, "offapop_channel_01")
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setLargeIcon(
                            BitmapFactory.decodeResource(
                                    getResources(),
                                    R.mipmap.ic_launcher))
                    .setStyle(textStyle)
                    .setContentIntent(contentIntent)
                    .setDefaults(
                            Notification.DEFAULT_LIGHTS
                                    | Notification.DEFAULT_SOUND
                                    | Notification.DEFAULT_VIBRATE)
                    .setContentText(contentText)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
            notificationCounter++;
            notificationManager.notify(notificationCounter, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager =
                (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Android O no channel is made and the service stays out of the foreground.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {

            NotificationChannel channel =
                    new NotificationChannel("offapop_channel_01",
                            "Today's Offer",
                            NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
            // Blank placeholder that startForeground requires, posted under id 1, below the
            // reminder ids.
            notification = new NotificationCompat.Builder(this, "offapop_channel_01")
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            startForeground(1, notification);
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        localDatabase = OfferDatabaseHelper.getInstance(this);
        // The result is only counted here; no offer's own data reaches the notification.
        ArrayList<Offer> offersExpiringToday = localDatabase.getOffersExpiringToday(0);
        if (offersExpiringToday.size() > 0) {
            // Picks singular or plural wording: a count of 1 gives "You have 1 Offer expiring
            // today!", and 3 gives "You have 3 Offers expiring today!". %1$s prints the int as
            // plain decimal text.
            if (offersExpiringToday.size() == 1) {
                showNotification("Today's Offer", String.format("You have %1$s Offer expiring today!",
                        offersExpiringToday.size()));
            } else {
                showNotification("Today's Offer", String.format("You have %1$s Offers expiring today!",
                        offersExpiringToday.size()));
            }
        }
        // Runs whether or not any offer expires today; it depends only on a customer id being
        // stored.
        if (loginPrefs.getInt("customer_id", 0) != 0) {
            startService(new Intent(this, SyncCampaignOffers.class));
        }
        Calendar calendar = Calendar.getInstance();
        // Uses the device's current day in its default time zone. The check is independent of
        // login state and of the offer count.
        if (Calendar.SATURDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
            startService(new Intent(this, WeekendService.class));
        }
    }
}
