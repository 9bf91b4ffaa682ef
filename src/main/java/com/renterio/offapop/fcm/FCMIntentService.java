/*
 * Handles incoming push data messages and acts on their "flag" value, unless the user has switched
 * off pushNotifyPref in settings. Flag 1 stores a campaign offer and, for a new message body, an
 * offer-response row in the local database, shows a campaign notification and reports receipt to
 * the server. Flag 2 shows an info notification, flags 3 and 4 hand work to background services,
 * and flag 5 fetches a pending JIT offer and shows it from an AsyncTask. The three notification
 * builders share the bitmap, style, notification and manager fields, and each builder overwrites
 * them before use. A missing flag, or a value other than 1 to 5, does nothing.
 */
package com.renterio.offapop.fcm;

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

import com.renterio.offapop.CampaignDetails;
import com.renterio.offapop.Constants;
import com.renterio.offapop.IntroActivity;
import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.CampaignOffer;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.dto.OfferResponse;
import com.renterio.offapop.model.CampaignDetail;
import com.renterio.offapop.services.LatestCampaign;
import com.renterio.offapop.services.PendingCampaign;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FCMIntentService extends FirebaseMessagingService {

    /**
     * Both are reloaded on every message. loginPref supplies customer_id, active_status and
     * city_id, and settingsPref supplies the push on/off switch.
     */
    SharedPreferences loginPrefs, settingsPrefs;
    OfferDatabaseHelper campaignDatabase;
    Intent smsIntent;
    Notification notification;
    Call<JsonObject> campaignCall, jitOffersCall;
    ApiClient apiClient;
    Calendar calendar;
    NotificationManager notificationManager;
    NotificationCompat.BigPictureStyle pictureStyle;
    NotificationCompat.BigTextStyle textStyle;
    /**
     * Static, so the count survives across service instances for the life of the process. Campaign
     * and info notifications share it, and since it is incremented before use the first id is 201.
     */
    private static int notificationId = 200;
    /**
     * Holds the image from the most recent download; each notification with an image replaces it.
     */
    Bitmap bitmap = null;
    /**
     * Locale.US keeps the digits ASCII whatever the device locale, so stored date strings have one
     * stable form.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    String brand = "", brandLogo = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        campaignDatabase = OfferDatabaseHelper.getInstance(this);
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("settingsPref", Context.MODE_PRIVATE);
        // Read once per message, so every date string built below records the same instant.
        calendar = Calendar.getInstance();
        apiClient = ApiClient.getInstance();

        // The default of true keeps push handling on until the user turns it off. When it is off,
        // the whole message is dropped, including the flags that show nothing.
        if (settingsPrefs.getBoolean("pushNotifyPref", true)) {

            // equalsIgnoreCase returns false when its argument is null, so a message with no flag
            // key matches no branch.
            if ("1".equalsIgnoreCase(remoteMessage.getData().get("flag"))) {
                // If a key is absent, the field keeps the value it already holds, which is empty
                // on a new instance.
                if (remoteMessage.getData().containsKey("brand"))  brand = remoteMessage.getData().get("brand");
                if (remoteMessage.getData().containsKey("brand_logo")) brandLogo = remoteMessage.getData().get("brand_logo");

                CampaignOffer offer = new CampaignOffer();
                // Integer.valueOf throws NumberFormatException for a missing or non-numeric id.
                // Nothing in this method catches it, so the rest of the handling for the message
                // is skipped.
                offer.campaignId = Integer.valueOf(remoteMessage.getData().get("campaign_id"));
                offer.categoryId = Integer.valueOf(remoteMessage.getData().get("cate_id"));
                offer.merchantId = Integer.valueOf(remoteMessage.getData().get("merchant_id"));
                offer.merchantName = remoteMessage.getData().get("merchant_name");
                offer.campaignTitle = remoteMessage.getData().get("title");
                offer.message = remoteMessage.getData().get("body");
                offer.offerAmount = remoteMessage.getData().get("offer_amt");
                offer.offerModel = remoteMessage.getData().get("offer_model");
                offer.offerCoupon = remoteMessage.getData().get("offer_cpn");
                offer.offerValidDate = remoteMessage.getData().get("expiry_date");
                // This holds only the day, formatted with dateFormat, not a time.
                offer.createdDateTime = dateFormat.format(calendar.getTime());
                offer.offerImage = remoteMessage.getData().get("offer_image");
                offer.applicableTc = remoteMessage.getData().get("applicable_tc");
                offer.siteLink = remoteMessage.getData().get("site_link");
                offer.brand = brand;
                offer.brandLogo = brandLogo;

                // The campaign is stored before the notification is built because
                // showCampaignNotification reads it back by campaign id to fill the tap intent.
                campaignDatabase.insertCampaign(offer);

                // Offer-response rows are deduplicated by body text. A repeated body adds no row
                // and sends no broadcast, but the campaign row and the notification still happen.
                if (!campaignDatabase.offerMessageExists(remoteMessage.getData().get("body"))) {
                    OfferResponse offerResponse = new OfferResponse();
                    offerResponse.merchantName = remoteMessage.getData().get("merchant_name");
                    offerResponse.merchantCode = Integer.valueOf(remoteMessage.getData().get("merchant_id"));
                    offerResponse.cateId = Integer.valueOf(remoteMessage.getData().get("cate_id"));
                    offerResponse.offerReceivedDate = dateFormat.format(calendar.getTime());
                    offerResponse.offerReceivedFullTime = dateTimeFormat.format(calendar.getTime());
                    offerResponse.offerDetails = remoteMessage.getData().get("body");
                    offerResponse.offerValidDate = remoteMessage.getData().get("expiry_date");
                    offerResponse.campaignId = Integer.valueOf(remoteMessage.getData().get("campaign_id"));
                    offerResponse.campaignImage = remoteMessage.getData().get("offer_image");

                    campaignDatabase.insertOfferResponse(offerResponse);

                    // The broadcast action and the new_message extra tell any registered receiver
                    // that a new offer row exists.
                    smsIntent = new Intent("SMS_RECEIVER");
                    smsIntent.putExtra("new_message", true);
                    sendBroadcast(smsIntent);
                }
                // onMessageReceived runs off the main thread, so the image download inside this
                // call can run directly. If offer_image is absent, the null URL makes the method's
                // own catch log the error, and no notification is shown.
                showCampaignNotification(remoteMessage.getData().get("title"),
                        remoteMessage.getData().get("body"),
                        remoteMessage.getData().get("offer_image"),
                        Integer.valueOf(remoteMessage.getData().get("campaign_id")));

                // customer_id falls back to 0 when nobody is logged in, and the request is still
                // sent with that value.
                campaignCall = apiClient.getService().saveCampaignNotify(loginPrefs.getInt("customer_id", 0),
                        Integer.valueOf(remoteMessage.getData().get("campaign_id")));

                // The reply is not used, so this call only reports receipt and never changes local
                // state.
                campaignCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.v("NotifySave", t.getMessage() != null ? t.getMessage() : "null");
                    }
                });

            } else if ("2".equalsIgnoreCase(remoteMessage.getData().get("flag"))) {
                // image_url is optional, and passing an empty string selects the text-only style.
                showInfoNotification(remoteMessage.getData().get("title"),
                        remoteMessage.getData().get("body"),
                        remoteMessage.getData().containsKey("image_url")
                                ? remoteMessage.getData().get("image_url") : "");

            } else if ("3".equalsIgnoreCase(remoteMessage.getData().get("flag"))) {
                // The empty Intent passes no message data, so the services work from their own
                // sources.
                LatestCampaign.enqueueCampaignWork(this, new Intent());

            } else if ("4".equalsIgnoreCase(remoteMessage.getData().get("flag"))) {
                PendingCampaign.enqueue(this, new Intent());

            } else if ("5".equalsIgnoreCase(remoteMessage.getData().get("flag"))) {
                // Flag 5 carries no offer content, so title, message and image come from the
                // server reply.
                jitOffersCall = apiClient.getService().getPendingJitOffers(loginPrefs.getInt("customer_id", 0));
                jitOffersCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Retrofit delivers enqueue callbacks on the main thread, so the image
                        // download is moved onto JitNotificationTask. The body must contain
                        // status, title, message and image; if one is missing, an exception is
                        // thrown inside this callback.
                        if (response.code() == 200) {
                            if (response.body().get("status").getAsInt() == 1) {
                                new JitNotificationTask(response.body().get("title").getAsString(),
                                        response.body().get("message").getAsString(),
                                        response.body().get("image").getAsString()).execute();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.v("JitOffers", t.getMessage() != null ? t.getMessage() : "null");
                    }
                });

            }
        }
    }

    // Builds the JIT notification off the main thread, since the image is downloaded
    private class JitNotificationTask extends AsyncTask<Void, Void, Void> {

        /**
         * These values are captured at construction so the background thread uses the reply's
         * values.
         */
        String title, message, imageUrl;

        private JitNotificationTask(String title, String message, String imageUrl) {
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // showJitNotification catches its own exceptions, so this catch sees only what
                // gets past that.
                showJitNotification(this.title, this.message, this.imageUrl);
            } catch (Exception e) {
                Crashlytics.log("JITNT");
                Crashlytics.logException(e);
            }
            return null;
        }
    }

    /**
     * This does network I/O when imageUrl is non-empty, so it must not run on the main thread.
     * Every exception is logged here, so an unreachable image means no notification at all.
     */
    public void showJitNotification(String title, String message, String imageUrl) {
        try {
            // Creating a channel that already exists is allowed, and any importance change the
            // user made to it is kept.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        "offapop_channel_07",
                        "JIT", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            // A null imageUrl throws here, and the outer catch logs it, so no notification is
            // shown.
            if (!imageUrl.equalsIgnoreCase("")) {
                // getContent returns a stream for an image URL, and try-with-resources closes it.
                // decodeStream gives null for data it cannot decode, which leaves the big picture
                // empty.
                try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

                pictureStyle = new NotificationCompat.BigPictureStyle();
                pictureStyle.bigPicture(bitmap);
                pictureStyle.setBigContentTitle(title);
                pictureStyle.setSummaryText(message);
            } else {
                textStyle = new NotificationCompat.BigTextStyle();
                textStyle.setBigContentTitle(title);
                textStyle.bigText(message);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT makes every JIT notification share one
            // PendingIntent. Each tap opens MainActivity with jitOffer set to true.
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    new Intent(getApplicationContext(), MainActivity.class).putExtra("jitOffer", true),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "offapop_channel_07");
            builder.setTicker(getResources().getString(R.string.app_name));
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_notification);               //icon for notification
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            // The same empty-string test as above picks the style that was just built, so a null
            // style is never chosen.
            builder.setStyle(!imageUrl.equalsIgnoreCase("") ? pictureStyle : textStyle);
            builder.setContentIntent(pendingIntent);
            // Defaults and priority take effect before Android O; from O on, the channel's
            // IMPORTANCE_HIGH governs instead.
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_MAX);
            notification = builder.build();
            // JIT ids come from Constants.jitNotificationId, not notificationId, and the counter is
            // incremented before use.
            Constants.jitNotificationId++;
            notificationManager.notify(Constants.jitNotificationId, notification);
        } catch (Exception e) { Crashlytics.log("FCMSJNotification"); Crashlytics.logException(e); }
    }

    /**
     * This must run off the main thread when imageUrl is non-empty, and it expects the campaign
     * row inserted by onMessageReceived. It fills the tap intent from that row.
     */
    public void showCampaignNotification(String title, String message, String imageUrl, int campaignId) {
        try {
            if (!imageUrl.equalsIgnoreCase("")) {
                try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

                pictureStyle = new NotificationCompat.BigPictureStyle();
                pictureStyle.bigPicture(bitmap);
                pictureStyle.setBigContentTitle(title);
                pictureStyle.setSummaryText(message);
            } else {
                textStyle = new NotificationCompat.BigTextStyle();
                textStyle.setBigContentTitle(title);
                textStyle.bigText(message);
            }

            final PendingIntent pendingIntent;

            // A stored customer whose active_status is nonzero gets the campaign detail screen;
            // anyone else is sent to IntroActivity.
            if (loginPrefs.getInt("customer_id", 0) != 0 && loginPrefs.getInt("active_status", 0) != 0) {
                CampaignDetail campaignDetail = campaignDatabase.getCampaignById(campaignId);
                Intent campaignIntent = new Intent(this, CampaignDetails.class);
                campaignIntent.putExtra("merchant_name", campaignDetail.merchantName);
                // A null logo or image is replaced with an empty string, so the detail screen
                // always receives a string for these two extras.
                campaignIntent.putExtra("merchant_logo", campaignDetail.merchantLogo == null ? "" : campaignDetail.merchantLogo);
                campaignIntent.putExtra("category_image", campaignDetail.categoryImage);
                campaignIntent.putExtra("campaign_image", campaignDetail.campaignImage == null ? "" : campaignDetail.campaignImage);
                campaignIntent.putExtra("offer_amt", campaignDetail.offerAmount);
                campaignIntent.putExtra("body", campaignDetail.body);
                campaignIntent.putExtra("offer_amt", campaignDetail.offerAmount);
                campaignIntent.putExtra("offer_cpn", campaignDetail.offerCoupon);
                campaignIntent.putExtra("site_link", campaignDetail.siteLink);
                campaignIntent.putExtra("t_c", campaignDetail.termsAndConditions);
                campaignIntent.putExtra("offer_model", campaignDetail.offerModel);
                campaignIntent.putExtra("expiry_date", campaignDetail.expiryDate);
                campaignIntent.putExtra("offer_received_date", campaignDetail.offerReceivedDate);
                campaignIntent.putExtra("fromNotification", true);
                // Using campaignId as the request code gives each campaign its own PendingIntent,
                // so FLAG_UPDATE_CURRENT cannot overwrite another campaign's extras. A repeat of
                // the same campaign reuses and updates its intent.
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), campaignId, campaignIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), IntroActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        "offapop_channel_02",
                        "Campaign", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "offapop_channel_02");
            builder.setTicker(getResources().getString(R.string.app_name));
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_notification);               //icon for notification
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            builder.setStyle(!imageUrl.equalsIgnoreCase("") ? pictureStyle : textStyle);
            builder.setContentIntent(pendingIntent);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_MAX);
            notification = builder.build();
            // Each notification gets a new id, so earlier ones stay on screen rather than being
            // replaced. For example, the first campaign or info notification takes 201 and the
            // next takes 202.
            notificationId++;
            notificationManager.notify(notificationId, notification);

        } catch (Exception e) {Crashlytics.log("FCMSNCampaign"); Crashlytics.logException(e);}

    }

    /**
     * This follows the same steps as the JIT builder, but on its own channel and with ids from
     * notificationId. A tap always opens IntroActivity.
     */
    public void showInfoNotification(String title, String message, String imageUrl) {
        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        "offapop_channel_05",
                        "Info", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            if (!imageUrl.equalsIgnoreCase("")) {
                try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

                pictureStyle = new NotificationCompat.BigPictureStyle();
                pictureStyle.bigPicture(bitmap);
                pictureStyle.setBigContentTitle(title);
                pictureStyle.setSummaryText(message);
            } else {
                textStyle = new NotificationCompat.BigTextStyle();
                textStyle.setBigContentTitle(title);
                textStyle.bigText(message);
            }

            // PendingIntents match by request code and intent target, so this one is shared with
            // the campaign fallback intent but not with the JIT MainActivity intent.
            final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), IntroActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "offapop_channel_05");
            builder.setTicker(getResources().getString(R.string.app_name));
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_notification);               //icon for notification
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            builder.setStyle(!imageUrl.equalsIgnoreCase("") ? pictureStyle : textStyle);
            builder.setContentIntent(pendingIntent);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_MAX);
            notification = builder.build();
            notificationId++;
            notificationManager.notify(notificationId, notification);
        } catch (Exception e) { Crashlytics.log("FCMGNCampaign"); Crashlytics.logException(e); }
    }
}
