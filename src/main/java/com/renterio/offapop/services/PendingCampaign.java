/*
 * Work handed to this job service asks the server for the customer's pending campaigns, sending
 * the stored customer id and the device's ANDROID_ID. The response callback copies each campaign
 * into both the offers table and the campaigns table unless an entry with the same offer text is
 * already there. It also reports every campaign back to the server with a separate call that
 * nothing waits for. One campaign gives a detailed notification, built on a background AsyncTask
 * because it may download an image. Several campaigns give a single summary notification built
 * from the response's own title and message, and both notification methods share the style, bitmap
 * and manager fields and a static id counter.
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
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.CampaignOffer;
import com.renterio.offapop.api.model.MerchantOffer;
import com.renterio.offapop.api.model.PendingCampaignsResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.dto.OfferResponse;
import com.renterio.offapop.model.CampaignDetail;
import com.renterio.offapop.utils.CollectionUtils;
import com.renterio.offapop.utils.CallUtils;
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
 * Fetches the pending campaigns of the customer, stores them locally
 * and shows a notification for them.
 */

public class PendingCampaign extends JobIntentService {

    /**
     * Obtained in onHandleWork; the callback relies on it being set there before the request is
     * made.
     */
    ApiClient apiClient;

    /**
     * Only the fetch call of the current work is held here; saveCall is replaced on each step of
     * the response loop, so after a batch it refers to the last campaign's report call.
     */
    Call<PendingCampaignsResponse> campaignCall;
    Call<JsonObject> saveCall;

    /**
     * Holds customer_id and active_status. A missing customer_id reads as 0, which is sent as is
     * in the requests and, in showCampaignNotification, routes the tap to IntroActivity.
     */
    SharedPreferences loginPrefs;

    NotificationManager notificationManager;
    Notification notification;
    /**
     * Whichever show method runs builds one of these two styles fresh and reads it back through
     * setStyle, so only one of them belongs to a given notification.
     */
    NotificationCompat.BigTextStyle textStyle;
    NotificationCompat.BigPictureStyle pictureStyle;

    OfferDatabaseHelper database;

    /**
     * The day-only date and the full timestamp use Locale.US, so their digits are the ASCII ones
     * that the stored dates use. Both are formatted from the same calendar, so they always agree.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Set once per work in onHandleWork, so every campaign stored from one response gets the same
     * received time: the moment the work started, not the moment each item was handled.
     */
    Calendar calendar;

    /**
     * Static, so ids keep rising across service instances in one process and are shared by both
     * notification methods. It is incremented before each notify, so the first id used is 201 and
     * a new notification never replaces an earlier one from this class.
     */
    private static int notificationId = 200;

    /**
     * Carried from item to item and not reset between works, so an item with a null brand or logo
     * is stored with the last non-null value seen. For example, campaigns whose brands are X, null
     * and Y are stored as X, X and Y.
     */
    String lastBrand = "", lastBrandLogo = "";

    /**
     * Written by the picture path of either show method; it holds the last downloaded image.
     */
    Bitmap bitmap = null;

    /**
     * Filled from Settings.Secure.ANDROID_ID for each work and sent with the fetch request.
     */
    String deviceId = "";

    NotifyTask notifyTask = null;

    /**
     * JobIntentService needs one fixed job id per service class, and 401 is the id for this class.
     */
    public static void enqueue(Context context, Intent work) {
        JobIntentService.enqueueWork(context, PendingCampaign.class, 401, work);
    }

    /**
     * Sets up the helpers, then fetches and hands the answer to the callback within the work, so
     * the job and its wakelock last until the campaigns are stored and their notification started.
     */
    @Override
    protected void onHandleWork(Intent intent) {

        database = OfferDatabaseHelper.getInstance(this);

        apiClient = ApiClient.getInstance();

        calendar = Calendar.getInstance();

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        loginPrefs = getSharedPreferences("loginPref", MODE_PRIVATE);
        getSharedPreferences("settingsPref", MODE_PRIVATE);


        // A missing customer id is sent as 0.
        campaignCall = apiClient.getService().getUserPendingCampaigns(loginPrefs.getInt("customer_id", 0), deviceId);
        CallUtils.executeInto(campaignCall, responseCallback);
    }

    /**
     * Kept as a field so onHandleWork can pass it to the call. It reads database, loginPrefs,
     * calendar and apiClient, which onHandleWork sets before the request starts.
     */
    Callback<PendingCampaignsResponse> responseCallback = new Callback<PendingCampaignsResponse>() {
        @Override
        public void onResponse(Call<PendingCampaignsResponse> call, Response<PendingCampaignsResponse> response) {
            // The status code is tested first, so the body is read only for a 200 reply. Any other
            // code, or a status other than 1, stores nothing and shows no notification.
            if(response.code() == 200 && response.body().status == 1) {

                // A null campaign list acts like an empty one: the loop is skipped and neither
                // notification branch below fires.
                for(MerchantOffer item: CollectionUtils.emptyIfNull(response.body().campaigns)) {

                    if(item.brand != null) {
                        lastBrand = item.brand;
                    }
                    if(item.brandLogo != null) {
                        lastBrandLogo = item.brandLogo;
                    }

                    // Duplicates are found by offer text, not by campaign id, so of two campaigns
                    // with identical offerDetails only the first is kept. The two tables are
                    // checked separately, so a campaign present in only one of them is added to
                    // the other.
                    if (!database.offerMessageExists(item.offerDetails)) {
                        // inserting offer into offers table
                        OfferResponse offerResponse = new OfferResponse();
                        offerResponse.merchantName = item.merchantName;
                        offerResponse.merchantCode = item.merchantId;
                        offerResponse.cateId = item.categoryId;
                        // Both received values come from the same calendar instant, set at the
                        // start of the work.
                        offerResponse.offerReceivedDate = dateFormat.format(calendar.getTime());
                        offerResponse.offerReceivedFullTime = dateTimeFormat.format(calendar.getTime());
                        offerResponse.offerDetails = item.offerDetails;
                        offerResponse.offerValidDate = item.expiryDate;
                        offerResponse.campaignId = item.campaignId;
                        offerResponse.campaignImage = item.offerImage;
                        database.insertOfferResponse(offerResponse);

                    }
                    if (!database.campaignMessageExists(item.offerDetails)) {
                        // inserting offer into campaigns table
                        CampaignOffer campaignOffer = new CampaignOffer();
                        campaignOffer.campaignId = item.campaignId;
                        campaignOffer.categoryId = item.categoryId;
                        campaignOffer.merchantId = item.merchantId;
                        campaignOffer.merchantName = item.merchantName;
                        campaignOffer.campaignTitle = item.title;
                        campaignOffer.message = item.offerDetails;
                        campaignOffer.offerAmount = item.offerAmount;
                        campaignOffer.offerModel = item.offerModel;
                        campaignOffer.offerCoupon = item.offerCoupon;
                        campaignOffer.offerValidDate = item.expiryDate;
                        // Only the day part, yyyy-MM-dd, is stored here, while the offers table
                        // also gets the full time.
                        campaignOffer.createdDateTime = dateFormat.format(calendar.getTime());
                        campaignOffer.offerImage = item.offerImage;
                        campaignOffer.applicableTc = item.applicableTc;
                        campaignOffer.siteLink = item.siteLink;
                        campaignOffer.brand = lastBrand;
                        campaignOffer.brandLogo = lastBrandLogo;
                        database.insertCampaign(campaignOffer);
                    }

                    // Reported for every campaign in the response, whether or not it was new
                    // locally. The call runs asynchronously; its success is ignored and only
                    // failures are logged.
                    saveCall = apiClient.getService().saveCampaignNotify(loginPrefs.getInt("customer_id", 0), item.campaignId);
                    saveCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Log.v("NotifySave", (t.getMessage() != null ? t.getMessage() : "null"));
                        }
                    });
                }

                // Exactly one campaign gets the detailed notification that can open its details,
                // two or more get one summary, and zero gets none.
                if(CollectionUtils.emptyIfNull(response.body().campaigns).size() == 1) {
                    // The fourth argument is the campaign id. NotifyTask keeps it in its
                    // campaignId field and passes it on to showCampaignNotification. A null
                    // image becomes "", which selects the text style.
                    notifyTask = new NotifyTask(
                            String.format("%1$s - %2$s",
                            response.body().campaigns.get(0).merchantName,
                            response.body().campaigns.get(0).title),
                            response.body().campaigns.get(0).offerDetails,
                            response.body().campaigns.get(0).offerImage != null ? response.body().campaigns.get(0).offerImage : "",
                            response.body().campaigns.get(0).campaignId
                    );
                    // The download and the notify run on the AsyncTask's background thread, not on
                    // the thread that called this callback.
                    notifyTask.execute();
                } else if(CollectionUtils.emptyIfNull(response.body().campaigns).size() > 1) {
                    // The summary uses the response's title and message rather than any
                    // campaign's, and the empty image URL selects the text style, so nothing is
                    // downloaded.
                    showInfoNotification(response.body().title, response.body().message, "");
                }
            }

        }

        @Override
        public void onFailure(Call<PendingCampaignsResponse> call, Throwable t) {
            // A failed fetch only logs: nothing is stored and no notification is shown.
            Log.v("pendingCampaigns", (t.getMessage() != null ? t.getMessage() : "null"));
        }
    };

    /**
     * An empty imageUrl selects the big text style; any other value is downloaded and shown as a
     * big picture. Any exception, such as a bad URL, a failed download or a failed database
     * lookup, is logged to Crashlytics and no notification is posted.
     */
    public void showCampaignNotification(String title, String message, String imageUrl, int campaignId) {
        try{
            if (!imageUrl.equalsIgnoreCase("")) {
                URL url = new URL(imageUrl);
                // For an http or https URL, getContent returns a stream, so the cast holds and
                // try-with-resources closes it. BitmapFactory returns null for data it cannot
                // decode.
                try (InputStream in = (InputStream) url.getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

                // Setting big picture style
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

            // create pending intent to load on click of taskbar
            PendingIntent pendingIntent;
            // Only a customer with a nonzero id and a nonzero active_status is sent to the
            // campaign's details; everyone else opens IntroActivity. The campaign is read back
            // from the database, which the response loop writes before the task starts.
            if(loginPrefs.getInt("customer_id", 0) != 0 && loginPrefs.getInt("active_status", 0) != 0) {
                CampaignDetail campaignDetail = database.getCampaignById(campaignId);
                Intent intent = new Intent(PendingCampaign.this, CampaignDetails.class);
                intent.putExtra("merchant_name", campaignDetail.merchantName);
                intent.putExtra("merchant_logo", campaignDetail.merchantLogo != null ? campaignDetail.merchantLogo : "");
                intent.putExtra("category_image", campaignDetail.categoryImage);
                intent.putExtra("campaign_image", campaignDetail.campaignImage != null ? campaignDetail.campaignImage : "");
                intent.putExtra("offer_amt", campaignDetail.offerAmount);
                intent.putExtra("body", campaignDetail.body);
                intent.putExtra("offer_amt", campaignDetail.offerAmount);
                intent.putExtra("offer_cpn", campaignDetail.offerCoupon);
                intent.putExtra("site_link", campaignDetail.siteLink);
                intent.putExtra("t_c", campaignDetail.termsAndConditions);
                intent.putExtra("offer_model", campaignDetail.offerModel);
                intent.putExtra("expiry_date", campaignDetail.expiryDate);
                intent.putExtra("offer_received_date", campaignDetail.offerReceivedDate);
                intent.putExtra("fromNotification", true);
                // Extras do not count toward intent equality, so the campaign id as request code
                // gives each campaign its own PendingIntent, and FLAG_UPDATE_CURRENT only renews
                // that campaign's extras.
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), campaignId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // Request code 0 with a plain IntroActivity intent matches the intent in
                // showInfoNotification, so both notifications share one PendingIntent.
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), IntroActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // check if device is running Android Oreo or later version
            // create notification channel for the notification
            String NOTIFICATION_CHANNEL_ID = "offapop_channel_02";

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O on. Creating an existing channel id again keeps
            // its importance, so calling this for every notification leaves the first settings in
            // place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Campaign", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationManager.createNotificationChannel(notificationChannel);

            }

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(PendingCampaign.this, NOTIFICATION_CHANNEL_ID);

            // adding notification properties
            builder.setTicker(getResources().getString(R.string.app_name));
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            // The same empty-URL test as above picks the style that was just built.
            builder.setStyle((!imageUrl.equalsIgnoreCase("")) ? pictureStyle : textStyle);
            builder.setContentIntent(pendingIntent);
            // setting sound | vibrate | lights
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            // Priority and defaults take effect below Android O; from O on, the channel's high
            // importance governs.
            builder.setPriority(Notification.PRIORITY_MAX);

            notification = builder.build();
            notificationId++;
            notificationManager.notify(notificationId, notification);

        } catch (Exception x) {
            // logging the exception in crashlytics
            com.crashlytics.android.Crashlytics.log("SNPendingCampaign");
            com.crashlytics.android.Crashlytics.logException(x);
        }
    }

    /**
     * Posts on channel offapop_channel_05 and always opens IntroActivity, with the same image and
     * style logic as showCampaignNotification but no campaign lookup. The call in the response
     * callback passes an empty image URL, so it takes the text-style path.
     */
    public void showInfoNotification(String title, String message, String imageUrl) {
        try {
            String NOTIFICATION_CHANNEL_ID = "offapop_channel_05";

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Info", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationManager.createNotificationChannel(notificationChannel);

            }

            if (!imageUrl.equalsIgnoreCase("")) {
                URL url = new URL(imageUrl);
                bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());

                // Setting big picture style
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

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), IntroActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(PendingCampaign.this, NOTIFICATION_CHANNEL_ID);

            // adding notification properties
            builder.setTicker(getResources().getString(R.string.app_name));
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            builder.setStyle((!imageUrl.equalsIgnoreCase("")) ? pictureStyle : textStyle);
            builder.setContentIntent(pendingIntent);
            // setting sound | vibrate | lights
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_MAX);

            notification = builder.build();
            notificationId++;
            notificationManager.notify(notificationId, notification);

        } catch (Exception x) {
            com.crashlytics.android.Crashlytics.log("GMNPendingCampaign");
            com.crashlytics.android.Crashlytics.logException(x);
        }
    }

    /**
     * Runs showCampaignNotification off the thread that handles the response, since it may
     * download the image. The arguments are fixed when the task is constructed.
     */
    private class NotifyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Captured at construction, so the background thread uses the response's values after the
         * callback has returned.
         */
        String title, message, imageUrl;
        int campaignId;

        private NotifyTask(String title, String message, String imageUrl, int campaignId) {
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
            this.campaignId = campaignId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // showCampaignNotification already catches Exception itself; either way the task
                // returns null and posts nothing more.
                showCampaignNotification(title, message, imageUrl, campaignId);
            }catch (Exception e){
                // logging the exception in crashlytics
                com.crashlytics.android.Crashlytics.log("GNTPendingCampaign");
                com.crashlytics.android.Crashlytics.logException(e);
            }
            return null;
        }
    }
}
