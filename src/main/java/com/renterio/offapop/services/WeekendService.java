/*
 * Posts one weekend reminder notification for a logged-in user whose weekend notifications are
 * enabled, choosing the wording from the local offer data. onHandleIntent reads the preferences,
 * creates the high-importance channel on Android O and later, then picks one of three messages and
 * calls showNotification. showNotification chooses which activity a tap opens from the login
 * state, builds the notification on that channel and posts it under a fresh id from the static
 * counter.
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
import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Offer;

import java.util.ArrayList;

public class WeekendService extends IntentService {

    /**
     * Static, so it keeps its value between intents while the process lives. It is incremented
     * before each notify, so the first notification uses 301 and later ones stack instead of
     * replacing each other; it starts again at 300 in a new process.
     */
    private  static int notificationId = 300;
    NotificationManager notificationManager;
    NotificationCompat.BigTextStyle bigTextStyle;
    Notification notification;
    PendingIntent contentIntent;
    OfferDatabaseHelper localDb;
    SharedPreferences settingsPrefs, loginPrefs;
    ArrayList<Offer> offers;

    public WeekendService() {
        super("WeekendService");
    }

    /*************************************************************************
     METHOD INITIALIZE NOTIFICATION & ITS PROPERTIES AND DISPLAY NOTIFICATION
     *************************************************************************/
    public void showNotification(String title, String message, boolean isExpirySoon ) {
        try {
            bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(message);

            // A tap opens MainActivity only when both customer_id and active_status are nonzero,
            // and IntroActivity otherwise. Since onHandleIntent already requires a customer_id,
            // the intro path is reached here only when active_status is 0.
            if (loginPrefs.getInt("customer_id", 0) != 0 && loginPrefs.getInt("active_status", 0) != 0) {
                if (isExpirySoon){
                    // Extras are not part of a PendingIntent's identity: request code 1 keeps this
                    // one apart from the plain reminder's (code 0), so neither replaces the other's
                    // extras.
                    contentIntent = PendingIntent.getActivity(getApplicationContext(), 1, new Intent(getApplicationContext(), MainActivity.class).putExtra("expirySoon",true), PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                }

            } else {
                contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), IntroActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The channel id must match the one created in onHandleIntent, or the notification is
            // not shown on Android O and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "offapop_channel_03");
            builder.setTicker(getResources().getString(R.string.app_name));
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            builder.setStyle(bigTextStyle);
            builder.setContentIntent(contentIntent);
            // Defaults and PRIORITY_MAX take effect before Android O; from O on, the channel's
            // IMPORTANCE_HIGH decides how intrusive the notification is.
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_MAX);
            notification = builder.build();
            notificationId += 1;
            notificationManager.notify(notificationId, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("settingsPref", Context.MODE_PRIVATE);
        localDb = OfferDatabaseHelper.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so repeated
            // intents keep any changes the user made to it.
            NotificationChannel weekendChannel = new NotificationChannel("offapop_channel_03", "Weekend", NotificationManager.IMPORTANCE_HIGH);
            weekendChannel.enableLights(true);
            notificationManager.createNotificationChannel(weekendChannel);
        }

        // weekendNotifyPref defaults to true, so a user who never changed the setting still gets
        // the reminder; a zero customer_id skips everything.
        if (settingsPrefs.getBoolean("weekendNotifyPref", true) && loginPrefs.getInt("customer_id", 0) != 0  ){
            offers = localDb.getExpiringSoonOffers();
            // Expiring offers are checked first and set the expirySoon extra. Otherwise any active
            // offer gives the same text without that extra, and with neither a greeting is shown
            // instead.
            if (offers.size() > 0){
                showNotification("Offers Reminder!", "Never miss an offer from your favorite stores!" , true);

            } else if (localDb.hasActiveOffers()){
                showNotification("Offers Reminder!", "Never miss an offer from your favorite stores!" , false);

            } else {
                showNotification("Greetings!", "Keep using OffaPOP get an offer from your favorite stores!" , false);
            }
        }
    }
}
