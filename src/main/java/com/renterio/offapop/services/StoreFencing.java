/*
 * Reacts to geofence events carried in the work intent. On entry it turns the jitEnable flag on,
 * then, for each triggering fence, looks up the mall by request id and fetches the mall's offers
 * to store them and post a welcome notification. For a logged-in customer, entry also asks for a
 * pending JIT offer and records the visit with type 1. On exit it turns jitEnable off and, for a
 * logged-in customer, records each fence with type 2. Every server call is enqueued
 * asynchronously, so callbacks can run after onHandleWork returns, and the call fields are
 * overwritten on each loop step.
 */
package com.renterio.offapop.services;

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

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renterio.offapop.Constants;
import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.MallOffersResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.dto.OfferResponse;
import com.renterio.offapop.model.GeofenceZone;
import com.renterio.offapop.utils.CollectionUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the geofence enter and exit transitions of the fenced mall areas.
 */

public class StoreFencing extends JobIntentService {

    /**
     * Used only by showJitNotification; showNotification works with its own local manager.
     */
    NotificationManager notificationManager;
    Notification notification;
    NotificationCompat.BigTextStyle textStyle;
    NotificationCompat.BigPictureStyle pictureStyle;

    OfferDatabaseHelper database;

    ApiClient apiClient;

    Call<MallOffersResponse> mallOffersCall;
    /**
     * Reassigned for every fence on both entry and exit, so it holds only the latest report call.
     */
    Call<JsonObject> fencedUserCall;
    Call<JsonObject> jitOffersCall;

    SharedPreferences loginPrefs;
    /**
     * Holds the jitEnable flag, which entry sets to true and exit sets to false.
     */
    SharedPreferences appPrefs;

    SharedPreferences.Editor prefsEditor;

    /**
     * Both formats use Locale.US, for the ASCII digits of the stored dates, and are used for the
     * received date and time of mall offers.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Set for each mall in the entry loop and left holding the last mall's values; the callbacks
     * use per-mall copies instead.
     */
    String lastTitle = "", lastMessage = "";

    /**
     * Written by the picture path of showJitNotification.
     */
    Bitmap bitmap = null;

    /**
     * Triggering fences of the latest event; each handler also receives them as an argument.
     */
    List<Geofence> geofences;

    /**
     * The flag is cleared before the login check, so it turns off for a guest as well. A logged-in
     * customer then gets one exit report, type 2, for each triggering fence, and no reply is
     * awaited.
     */
    private void notifyFencedExit(List<Geofence> geofences) {
        prefsEditor.putBoolean("jitEnable", false);
        prefsEditor.apply();
        GeofenceZone mall;
        if(loginPrefs.getInt("customer_id", 0) != 0) {
            for (Geofence geofence : geofences) {
                // The fence's request id is the key for the locally stored mall, whose fenceId is
                // what goes to the server.
                mall = database.getMall(geofence.getRequestId());
                fencedUserCall = apiClient.getService().recordFencedAppUser(
                        loginPrefs.getInt("customer_id", 0),
                        mall.fenceId,
                        2
                );
                fencedUserCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.v("FencedUser", (t.getMessage() != null ? t.getMessage() : "null"));
                    }
                });
            }
        }
    }

    public static void enqueue(Context context, Intent work) {
        // JobIntentService needs one fixed job id per service class, and 502 is the id for this
        // class.
        JobIntentService.enqueueWork(context, StoreFencing.class, 502, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        database = OfferDatabaseHelper.getInstance(this);

        apiClient = ApiClient.getInstance();

        loginPrefs = getSharedPreferences("loginPref", MODE_PRIVATE);
        appPrefs = getSharedPreferences("appDetails_pref", MODE_PRIVATE);
        prefsEditor = appPrefs.edit();

        // event received when entering or exiting the fenced area
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An event with an error changes nothing, jitEnable included.
        if (geofencingEvent.hasError()) {

            return;
        }
        // Only enter and exit are handled; any other transition, such as dwell, does nothing.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // calling the fence entered method on receiving enter transition
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            geofences = geofencingEvent.getTriggeringGeofences();
            handleFenceEnter(geofences);
        }

        // calling the method to notify backend when user exit the fenced area
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            geofences = geofencingEvent.getTriggeringGeofences();
            notifyFencedExit(geofences);
        }
    }

    // creating channel and showing notification
    private void showNotification(String[] message) {

        // message[0] is the title and message[1] the text. The fixed id 0 means each welcome
        // notification replaces the previous one, so with several malls in one event only the last
        // reply to arrive stays visible.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "offapop_channel_06";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.app_name);
            // Default importance, lower than the high importance of the JIT channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            notificationManager.createNotificationChannel(mChannel);

        }

        // Request code 0 and MainActivity make this the same PendingIntent that
        // showJitNotification builds, because extras are not part of the match, and
        // FLAG_UPDATE_CURRENT makes whichever is built last set the extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // adding notification properties
        builder.setTicker(getResources().getString(R.string.app_name));
        builder.setContentTitle(message[0]);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        builder.setContentIntent(pendingIntent);
        // setting sound | vibrate | lights
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentText(message[1]);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX);

        notificationManager.notify(0, builder.build());

    }

    // on fence entered, getting offers and service functions
    private void handleFenceEnter(List<Geofence> geofences) {
        // enabling jit offers on entering the mall
        prefsEditor.putBoolean("jitEnable", true);
        prefsEditor.apply();
        GeofenceZone mall;
        for (Geofence geofence : geofences) {
            mall = database.getMall(geofence.getRequestId());

            // For example, a zone named City Mall gives the title City Mall and the message
            // Welcome to City Mall.
            lastTitle = mall.zoneName;
            lastMessage = String.format("Welcome to %1$s", lastTitle);
            // This mall's callback keeps its own name; the fields end with the last mall's.
            final String mallTitle = lastTitle, mallMessage = lastMessage;

            // fetching the offers of the mall
            mallOffersCall = apiClient.getService().getMallOffers(mall.fenceId, mall.zoneId);
            // Each mall gets its own asynchronous request, so replies can arrive in any order.
            mallOffersCall.enqueue(new Callback<MallOffersResponse>() {
                @Override
                public void onResponse(Call<MallOffersResponse> call, Response<MallOffersResponse> response) {
                    // Status 1 stores new offers and shows the welcome line as the title with the
                    // server's message as the text. Any other status, a non-200 code or a failure
                    // shows the mall name as the title with the welcome line as the text.
                    if (response.code() == 200) {
                        if (response.body().status == 1) {

                            for (MallOffersResponse.MallOffer offer: CollectionUtils.emptyIfNull(response.body().mallOffers)) {
                                // Duplicates are found by offer text, so an offer already stored,
                                // from a campaign or an earlier visit, is not added again.
                                if (!database.offerMessageExists(offer.offerDetails)) {
                                    OfferResponse offerResponse = new OfferResponse();
                                    offerResponse.merchantCode = offer.merchantId;
                                    offerResponse.smsCarrierCode = offer.carrierCode;
                                    offerResponse.cateId = offer.categoryId;
                                    offerResponse.merchantName = offer.merchantName;
                                    offerResponse.offerDetails = offer.offerDetails;
                                    offerResponse.offerValidDateManual = 0;
                                    offerResponse.offerValidDate = offer.offerValidDate;
                                    offerResponse.campaignId = 0;
                                    offerResponse.campaignImage = offer.offerImage;
                                    // Received date and time are taken when the reply is handled,
                                    // not when the fence was entered.
                                    offerResponse.offerReceivedDate = dateFormat.format(Calendar.getInstance().getTime());
                                    offerResponse.offerReceivedFullTime = dateTimeFormat.format(Calendar.getInstance().getTime());
                                    database.insertOfferResponse(offerResponse);
                                }
                            }

                            // The server's message is shown even when every offer was already
                            // stored.
                            showNotification(new String[]{ mallMessage, response.body().message });
                        } else {
                            showNotification(new String[]{ mallTitle, mallMessage });
                        }
                    } else {
                        showNotification(new String[]{ mallTitle, mallMessage });
                    }
                }

                @Override
                public void onFailure(Call<MallOffersResponse> call, Throwable t) {
                    showNotification(new String[]{ mallTitle, mallMessage });
                    Log.v("MallOffers", (t.getMessage() != null ? t.getMessage() : "null"));
                }
            });

            // calling jit offer service if logged in
            if (loginPrefs.getInt("customer_id", 0) != 0) {
                // Runs once for each triggering fence, so entering two fences at once makes two
                // JIT requests and can post two JIT notifications.
                jitOffersCall = apiClient.getService().getPendingJitOffers(loginPrefs.getInt("customer_id", 0));
                jitOffersCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.code() == 200) {
                            // Only status 1 leads to a notification, and title, message and image
                            // are then read from the reply as strings.
                            if (response.body().get("status").getAsInt() == 1) {
                                JitNotifyTask notifyTask = new JitNotifyTask(
                                        response.body().get("title").getAsString(),
                                        response.body().get("message").getAsString(),
                                        response.body().get("image").getAsString()
                                );
                                // The task runs showJitNotification on a background thread because
                                // it may download the image.
                                notifyTask.execute();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.v("JitOffers", (t.getMessage() != null ? t.getMessage() : "null"));
                    }
                });

                // Type 1 records the entry; exit sends type 2.
                fencedUserCall = apiClient.getService().recordFencedAppUser(
                        loginPrefs.getInt("customer_id", 0),
                        mall.fenceId,
                        1
                );
                fencedUserCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.v("FencedUser", (t.getMessage() != null ? t.getMessage() : "null"));
                    }
                });
            }
        }
    }

    // creating channel and showing jit offer notification
    public void showJitNotification(String title, String message, String imageUrl) {
        // An empty image string selects the big text style; anything else is downloaded and shown
        // as a big picture. Any exception, such as a bad URL or a failed download, is logged to
        // Crashlytics and nothing is posted.
        try {
            String NOTIFICATION_CHANNEL_ID = "offapop_channel_07";

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "JIT", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationManager.createNotificationChannel(notificationChannel);

            }

            // fetched the selected image and set in the style
            if (!imageUrl.equalsIgnoreCase("")) {
                URL url = new URL(imageUrl);
                // For an http or https URL, getContent returns a stream, so the cast holds and
                // try-with-resources closes it. BitmapFactory returns null for data it cannot
                // decode.
                try (InputStream in = (InputStream) url.getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

                // Setting styles
                pictureStyle = new NotificationCompat.BigPictureStyle();
                pictureStyle.bigPicture(bitmap);
                pictureStyle.setBigContentTitle(title);
                pictureStyle.setSummaryText(message);

            } else {
                // Setting big text style
                textStyle = new NotificationCompat.BigTextStyle();
                textStyle.setBigContentTitle(title);
                textStyle.bigText(message);
            }

            // creating pending intent
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class).putExtra("jitOffer", true), PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id is written out again here and has to match the channel created above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "offapop_channel_07");

            // adding notification parameters
            builder.setTicker(getResources().getString(R.string.app_name));
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            builder.setStyle((!imageUrl.equalsIgnoreCase("")) ? pictureStyle : textStyle);
            // The intent carries jitOffer set to true for MainActivity, so a tap on this
            // notification opens it with that extra.
            builder.setContentIntent(pendingIntent);
            // setting sound | vibrate | lights
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_MAX);

            notification = builder.build();
            // The counter lives in Constants, outside this class, and is raised before notify, so
            // each JIT notification gets a new id and earlier ones stay on screen.
            Constants.jitNotificationId++; // incrementing the notification id
            notificationManager.notify(Constants.jitNotificationId, notification);

        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.log("SJNStoreFencing");
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    private class JitNotifyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Captured at construction, so the background thread uses the reply's values after the
         * callback has returned.
         */
        String title, message, imageUrl;

        private JitNotifyTask(String title, String message, String imageUrl) {
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // showJitNotification already catches Exception itself; either way the task
                // returns null and posts nothing more.
                showJitNotification(title, message, imageUrl);
            }catch (Exception e){
                // logging the exception in crashlytics
                com.crashlytics.android.Crashlytics.log("GITNT");
                com.crashlytics.android.Crashlytics.logException(e);
            }
            return null;
        }
    }
}
