/*
 * Fetches the latest campaigns for the stored customer id and this device's ANDROID_ID. Each
 * campaign not already stored is saved both as a campaign and as an offer, and each one is
 * reported back to the server. onHandleWork must set up the database, API client, calendar and
 * prefs before the call, because campaignCallback reads all of them. After storing, one campaign
 * leads to a NotificationTask that runs showCampaignNotification off the response thread, while
 * several campaigns lead to a single info notification through showInfoNotification. The brand
 * fields, style objects, bitmap and notification counter are instance or class state shared across
 * these calls.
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
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renterio.offapop.CampaignDetails;
import com.renterio.offapop.IntroActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.api.model.CampaignOffer;
import com.renterio.offapop.api.model.LatestCampaignsResponse;
import com.renterio.offapop.api.model.MerchantOffer;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.dto.OfferResponse;
import com.renterio.offapop.model.CampaignDetail;
import com.renterio.offapop.utils.CollectionUtils;
import com.renterio.offapop.utils.CallUtils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class will call server to get latest campaign.
 */
public class LatestCampaign extends JobIntentService {
    /**
     * JobIntentService needs the same job id, 402, for every piece of work enqueued to this class.
     */
    public static void enqueueCampaignWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, LatestCampaign.class, 402, work);
    }

    /**
     * Static, so all instances in the process share it. It is incremented before each notify, so
     * the first id is 201 and later notifications get new ids instead of replacing earlier ones.
     */
    private static int notificationCounter = 200;

    /**
     * Set at the start of onHandleWork. The callback and both notification methods use it to store
     * and read campaigns and offers.
     */
    OfferDatabaseHelper localDatabase;

    com.renterio.offapop.api.ApiClient offerService;
    Call<LatestCampaignsResponse> campaignsCall;
    Call<JsonObject> notifySaveCall;

    NotificationCompat.BigTextStyle bigTextStyle;
    NotificationCompat.BigPictureStyle bigPictureStyle;

    NotificationManager notificationManager;
    Notification notification;
    Calendar calendar;

    SharedPreferences loginPrefs;
    /**
     * latestBrand and latestBrandLogo start empty and keep the last non-null values seen on this
     * instance.
     */
    String latestBrand = "";
    String latestBrandLogo = "";
    String androidId = "";

    /**
     * Locale.US keeps ASCII digits whatever the device locale is. This pattern gives the date only
     * (four-digit year, month, day), and the next adds a 24-hour time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    //Campaign Notification Related
    Bitmap campaignBitmap = null;
    /**
     * Holds the task started for a single-campaign response, replaced on the next such response.
     */
    NotificationTask notificationTask = null;

    @Override
    protected void onHandleWork(Intent intent) {
        localDatabase = OfferDatabaseHelper.getInstance(this);
        offerService = com.renterio.offapop.api.ApiClient.getInstance();

        // Read once per run, so every campaign stored from one response gets the same created and
        // received date and time.
        calendar = Calendar.getInstance();
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // customer_id defaults to 0 when none is stored. The request then sends 0, and
        // showCampaignNotification treats 0 as no customer.
        loginPrefs = getSharedPreferences("loginPref", Context.MODE_PRIVATE);
        // The returned preferences object is not kept.
        getSharedPreferences("settingsPref", Context.MODE_PRIVATE);

        campaignsCall = offerService.getService().getLatestCampaigns(loginPrefs.getInt("customer_id", 0),
                androidId);

        // Fetched and handled within the work, so the job and its wakelock last until the
        // campaigns are stored and their notification started.
        CallUtils.executeInto(campaignsCall, campaignCallback);
    }


    /**
     * Runs the whole response path: it stores each campaign, reports it to the server, then
     * chooses which notification to show.
     */
    Callback<LatestCampaignsResponse> campaignCallback = new Callback<LatestCampaignsResponse>() {
        @Override
        public void onResponse(Call<LatestCampaignsResponse> call, Response<LatestCampaignsResponse> response) {
            // Only HTTP 200 with status 1 is handled. Any other answer stores nothing and posts no
            // notification.
            if (response.code() == 200 && response.body().status == 1) {


                // latestBrand and latestBrandLogo carry over. A campaign with no brand or logo
                // takes the last non-null value seen earlier on this instance.
                for (MerchantOffer campaign : CollectionUtils.emptyIfNull(response.body().campaigns)) {
                    if (campaign.brand != null) {
                        latestBrand = campaign.brand;
                    }

                    if (campaign.brandLogo != null) {
                        latestBrandLogo = campaign.brandLogo;
                    }

                    // The duplicate check is keyed on the offer details text, not the campaign id.
                    // A campaign whose text is already stored is not inserted again, though it is
                    // still reported and may still be notified.
                    if (!localDatabase.campaignMessageExists(campaign.offerDetails)) {
                        CampaignOffer campaignOffer = new CampaignOffer();
                        campaignOffer.campaignId = campaign.campaignId;
                        campaignOffer.categoryId = campaign.categoryId;
                        campaignOffer.merchantId = campaign.merchantId;
                        campaignOffer.merchantName = campaign.merchantName;
                        campaignOffer.campaignTitle = campaign.title;
                        campaignOffer.message = campaign.offerDetails;
                        campaignOffer.offerAmount = campaign.offerAmount;
                        campaignOffer.offerModel = campaign.offerModel;
                        campaignOffer.offerCoupon = campaign.offerCoupon;
                        campaignOffer.offerValidDate = campaign.expiryDate;
                        // createdDateTime is the date only, with no time of day.
                        campaignOffer.createdDateTime = dateFormat.format(calendar.getTime());
                        campaignOffer.offerImage = campaign.offerImage;
                        campaignOffer.applicableTc = campaign.applicableTc;
                        campaignOffer.siteLink = campaign.siteLink;
                        campaignOffer.brand = latestBrand;
                        campaignOffer.brandLogo = latestBrandLogo;

                        // The campaign row is inserted before any notification.
                        // showCampaignNotification later looks the campaign up by id, so it finds
                        // it here.
                        localDatabase.insertCampaign(campaignOffer);
                    }

                    // The report is sent for every campaign in the response, whether or not it was
                    // already stored. It is fire-and-forget: a success response is ignored, and a
                    // failure is only logged.
                    notifySaveCall = offerService.getService()
                            .saveCampaignNotify(loginPrefs.getInt("customer_id", 0),
                                    campaign.campaignId);

                    notifySaveCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Log.v("NotifySave", (t.getMessage() != null) ? t.getMessage() : "null");
                        }
                    });

                    //Insert every campaign as offer also
                    if (!localDatabase.offerMessageExists(campaign.offerDetails)) {
                        // The offer row is also keyed on the offer details text. Its received date
                        // and full time come from the same instant as the campaign's created date.
                        OfferResponse offerResponse = new OfferResponse();

                        offerResponse.merchantName = campaign.merchantName;
                        offerResponse.merchantCode = campaign.merchantId;
                        offerResponse.cateId = campaign.categoryId;
                        offerResponse.offerReceivedDate = dateFormat.format(calendar.getTime());
                        // Same instant with the time added, such as a date followed by a 24-hour
                        // time with seconds.
                        offerResponse.offerReceivedFullTime = dateTimeFormat.format(calendar.getTime());
                        offerResponse.offerDetails = campaign.offerDetails;
                        offerResponse.offerValidDate = campaign.expiryDate;
                        offerResponse.campaignId = campaign.campaignId;
                        offerResponse.campaignImage = campaign.offerImage;

                        localDatabase.insertOfferResponse(offerResponse);
                    }
                }

                // The count decides the notification. None posts nothing. Exactly one posts a
                // campaign notification titled "merchant - title", for example merchant "Acme" and
                // title "Sale" give "Acme - Sale". A null image becomes "", which selects the text
                // style. More than one posts a single info notification with the response-level
                // title and message and no image.
                if (CollectionUtils.emptyIfNull(response.body().campaigns).size() == 1) {
                    notificationTask = new NotificationTask(String.format("%1$s - %2$s",
                            response.body().campaigns.get(0).merchantName,
                            response.body().campaigns.get(0).title),
                            response.body().campaigns.get(0).offerDetails,
                            (response.body().campaigns.get(0).offerImage != null) ?
                                    response.body().campaigns.get(0).offerImage : "",
                            response.body().campaigns.get(0).campaignId);

                    // doInBackground runs on a background thread, so the image download in
                    // showCampaignNotification stays off the thread handling this response.
                    notificationTask.execute();
                } else if (CollectionUtils.emptyIfNull(response.body().campaigns).size() > 1) {
                    // Passes "" as the image, so showInfoNotification uses the text style and
                    // downloads nothing.
                    showInfoNotification(response.body().title, response.body().message, "");
                }
            }
        }

        @Override
        public void onFailure(Call<LatestCampaignsResponse> call, Throwable t) {
            // A failed fetch stores nothing and posts no notification; it is only logged.
            Log.v("latestCampaigns", (t.getMessage() != null) ? t.getMessage() : "null");
        }
    };


    /**
     * A non-empty imageUrl is downloaded and decoded on the calling thread, and try-with-resources
     * closes the stream. Any exception in here, whether from the download, the lookup or the
     * notify, is logged to Crashlytics and no notification is posted. imageUrl must not be null,
     * because equalsIgnoreCase is called on it.
     */
    public void showCampaignNotification(String title, String message, String imageUrl, int campaignId) {
        try {
            if (!imageUrl.equalsIgnoreCase("")) {
                try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                    campaignBitmap = BitmapFactory.decodeStream(in);
                }
                bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(campaignBitmap);
                bigPictureStyle.setBigContentTitle(title);
                bigPictureStyle.setSummaryText(message);
            } else {
                bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.bigText(message);
            }

            PendingIntent pendingIntent;
            // Only a stored customer with a non-zero active_status opens the campaign details;
            // everyone else opens IntroActivity. The campaign id as request code keeps each
            // campaign's extras on its own notification.
            if (loginPrefs.getInt("customer_id", 0) != 0 && loginPrefs.getInt("active_status", 0) != 0) {
                // Reads the row stored by the callback. If the lookup gives null, the next line
                // throws and the catch below drops the notification.
                CampaignDetail details = localDatabase.getCampaignById(campaignId);

                Intent campaignIntent = new Intent(this, CampaignDetails.class);
                campaignIntent.putExtra("merchant_name", details.merchantName);
                campaignIntent.putExtra("merchant_logo", (details.merchantLogo == null) ? "" : details.merchantLogo);
                campaignIntent.putExtra("category_image", details.categoryImage);
                campaignIntent.putExtra("campaign_image", (details.campaignImage == null) ? "" : details.campaignImage);
                campaignIntent.putExtra("offer_amt", details.offerAmount);
                campaignIntent.putExtra("body", details.body);
                campaignIntent.putExtra("offer_amt", details.offerAmount);
                campaignIntent.putExtra("offer_cpn", details.offerCoupon);
                campaignIntent.putExtra("site_link", details.siteLink);
                campaignIntent.putExtra("t_c", details.termsAndConditions);
                campaignIntent.putExtra("offer_model", details.offerModel);
                campaignIntent.putExtra("expiry_date", details.expiryDate);
                campaignIntent.putExtra("offer_received_date", details.offerReceivedDate);
                campaignIntent.putExtra("fromNotification", true);
                // FLAG_UPDATE_CURRENT replaces the extras of any pending intent with the same
                // campaign id, so the latest stored details for that campaign win.
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), campaignId,
                        campaignIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent notificationIntent = new Intent(getApplicationContext(), IntroActivity.class);
                // Request code 0 is also used by showInfoNotification. Both point at IntroActivity
                // with no extras, so sharing one PendingIntent changes nothing.
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O. Creating an existing channel id again does not
            // reset the user's settings for that channel, so this runs on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("offapop_channel_02", "Campaign",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The style is chosen by the same imageUrl test as above, so the style object set a
            // moment ago is the one used. From Android O, PRIORITY_MAX is ignored and the
            // channel's IMPORTANCE_HIGH applies instead.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "offapop_channel_02")
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setStyle((!imageUrl.equalsIgnoreCase("")) ? bigPictureStyle : bigTextStyle)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX);

            notification = notificationBuilder.build();
            // The shared counter is bumped before notify, so this notification does not replace
            // earlier ones.
            notificationCounter++;
            notificationManager.notify(notificationCounter, notification);
        } catch (Exception e) {
            Crashlytics.log("SNLatestCampaign");
            Crashlytics.logException(e);
        }
    }

    /**
     * Posts a general notification on its own "Info" channel. It is built like
     * showCampaignNotification, but tapping it always opens IntroActivity with no extras. A
     * non-empty imageUrl is downloaded here on the calling thread, and any exception is logged and
     * drops the notification.
     */
    public void showInfoNotification(String title, String message, String imageUrl) {
        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("offapop_channel_05", "Info",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                notificationManager.createNotificationChannel(channel);
            }

            if (!imageUrl.equalsIgnoreCase("")) {
                campaignBitmap = BitmapFactory.decodeStream((InputStream) new URL(imageUrl).getContent());
                bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(campaignBitmap);
                bigPictureStyle.setBigContentTitle(title);
                bigPictureStyle.setSummaryText(message);
            } else {
                bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.bigText(message);
            }

            // Request code 0 matches the not-logged-in branch in showCampaignNotification, so both
            // reuse one PendingIntent.
            Intent notificationIntent = new Intent(getApplicationContext(), IntroActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "offapop_channel_05")
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setStyle((!imageUrl.equalsIgnoreCase("")) ? bigPictureStyle : bigTextStyle)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX);

            notification = notificationBuilder.build();
            // This shares the static counter with campaign notifications, so info and campaign
            // notifications never replace each other.
            notificationCounter++;
            notificationManager.notify(notificationCounter, notification);
        } catch (Exception e) {
            Crashlytics.log("GMNLatestCampaign");
            Crashlytics.logException(e);
        }
    }

    /**
     * Moves showCampaignNotification, which may download the image, off the thread that handles
     * the response. The catch here only matters for exceptions that escape the method's own handler.
     */
    private class NotificationTask extends AsyncTask<Void, Void, Void> {
        /**
         * Arguments are captured at construction, so the task uses them later on its background
         * thread.
         */
        String title;
        String message;
        String imageUrl;
        int campaignId;

        /**
         * imageUrl must not be null, which is why the caller turns a null image into "".
         */
        private NotificationTask(String title, String message, String imageUrl, int campaignId) {
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
            this.campaignId = campaignId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                showCampaignNotification(title, message, imageUrl, campaignId);
            } catch (Exception e) {
                Crashlytics.log("GNTLatestCampaign");
                Crashlytics.logException(e);
            }

            // There is no onPostExecute, so nothing else runs on the main thread when the task
            // ends.
            return null;
        }
    }
}
