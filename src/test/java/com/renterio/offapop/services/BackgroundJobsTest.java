/*
 * Runs each background job through Robolectric against the test server that AppTestBase provides,
 * starting every job from the intent or broadcast that would trigger it. Results are checked
 * through the notifications posted per channel, the services a job starts, the alarms it sets,
 * shared preferences and raw SQL row counts. Some results land after the job has returned, so
 * several tests poll with waitFor before asserting. The store, preferences and server are shared
 * by the helpers and jobs within a test, so the steps of each test run in the order that the state
 * they build needs.
 */
package com.renterio.offapop.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.Gson;
import com.renterio.offapop.AppTestBase;
import com.renterio.offapop.Constants;
import com.renterio.offapop.IntroActivity;
import com.renterio.offapop.Login;
import com.renterio.offapop.MainActivity;
import com.renterio.offapop.TodaysOffers;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.CampaignOffer;
import com.renterio.offapop.dto.OfferResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Background jobs 24-29, each run from its trigger against the offers server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends AppTestBase {

    /**
     * handleIntent runs the service's work on the test thread, so whatever the job does directly
     * is finished when this returns.
     */
    private static void run(Class<? extends android.app.IntentService> service) {
        Robolectric.buildIntentService(service, new Intent(context(), service)).create().handleIntent();
    }

    /**
     * Only the number of rows matters here. The cursor is closed by try-with-resources.
     */
    private static int count(String sql, String... args) {
        try (Cursor c = db().getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    /** An offer stored the way LatestCampaign stores one (merchantCode 0: the merchant is made on the device). */
    private static long[] storeOffer(int merchantCode, String sender, String text, String validDate) {
        OfferResponse offer = new OfferResponse();
        offer.merchantCode = merchantCode;
        offer.merchantName = sender;
        // The sender serves as both merchant name and SMS carrier code, as it would for an SMS
        // offer.
        offer.smsCarrierCode = sender;
        offer.cateId = 1;
        offer.offerDetails = text;
        offer.offerValidDate = validDate;
        offer.offerReceivedDate = day(0);
        offer.offerReceivedFullTime = day(0) + " 09:00:00";
        return db().insertOfferResponse(offer);
    }

    /**
     * Keeps notifications on the given channel that have a non-empty title; others on that channel
     * are skipped.
     */
    private static List<Notification> posted(String channel) {
        List<Notification> list = new ArrayList<>();
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (channel.equals(n.getChannelId()) && n.extras.getCharSequence(Notification.EXTRA_TITLE).length() > 0) list.add(n);
        }
        return list;
    }

    /** "requestCode target action hh:mm" of each alarm set; none but the geofences' (which a reboot drops) fires at once. */
    private static List<String> alarms() {
        List<String> list = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            // Drops the package, so a.b.OfferReminder becomes OfferReminder.
            String name = target.getComponent().getClassName().replaceAll(".*\\.", "");
            // Every alarm the jobs set repeats daily.
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // The name is the failure message, so a failed check shows which alarm fired too
            // early.
            assertTrue(name, alarm.getTriggerAtMs() > System.currentTimeMillis() || name.equals("AddFencingReceiver"));
            // An entry reads like "0 OfferReminder null 09:00", where null means the intent has no
            // action.
            list.add(shadowOf(alarm.operation).getRequestCode() + " " + name
                    + " " + target.getAction() + " " + String.format(Locale.US, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        }
        return list;
    }

    private static String text(Notification n, String key) {
        // A missing extra becomes the text "null" rather than a null reference.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void offerReminderCountsTodaysOffersAndStartsCampaignSync() {
        signIn("Asha", "9051000001", 1, 11);
        syncCategories();
        // Two offers expire today and one in five days, which gives the "2 Offers" count below.
        storeOffer(101, "PIZZCR", "Flat 10% off today only.", day(0));
        storeOffer(102, "CAFBRW", "Free cookie with coffee today.", day(0));
        storeOffer(103, "STYLHB", "Shirts sale next week.", day(5));
        // A campaign the server does not send, used to show that the sync leaves only the server's
        // campaigns.
        CampaignOffer stale = new CampaignOffer();
        stale.campaignId = 999;
        db().insertCampaign(stale);

        run(OfferReminder.class);

        List<Notification> today = posted("offapop_channel_01");
        assertEquals(1, today.size());
        assertEquals("You have 2 Offers expiring today!", text(today.get(0), Notification.EXTRA_TEXT));
        assertEquals(TodaysOffers.class.getName(), tap(today.get(0)).getComponent().getClassName());
        List<String> started = startedServices();
        assertEquals(SyncCampaignOffers.class.getName(), started.get(0));
        // The Saturday branch is the code's own date check; WeekendService has its test below.
        boolean saturday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
        assertEquals(saturday, started.contains(WeekendService.class.getName()));

        // OfferReminder only starts this sync, so the test runs it itself.
        run(SyncCampaignOffers.class);
        waitFor(() -> count("SELECT * FROM campaign WHERE camp_id IN (201, 202, 203)") == 3);
        // Three rows in all, so the stale campaign 999 is gone.
        assertEquals(3, count("SELECT * FROM campaign"));

        // Signed out, the reminder's tap opens the intro screen and no campaign sync is started.
        prefs("loginPref").edit().clear().apply();
        run(OfferReminder.class);
        assertEquals(IntroActivity.class.getName(), tap(posted("offapop_channel_01").get(1)).getComponent().getClassName());
        assertFalse(startedServices().contains(SyncCampaignOffers.class.getName()));
    }

    @Test
    public void weekendServiceRemindsOfOffersOrGreets() {
        signIn("Ravi", "9051000002", 1, 11);
        syncCategories();
        run(WeekendService.class);
        // With no offers stored, the job posts a greeting instead.
        assertEquals("Greetings!", text(posted("offapop_channel_03").get(0), Notification.EXTRA_TITLE));

        // An offer ending in three days makes the second run post a reminder.
        storeOffer(101, "PIZZCR", "Flat 15% off till next week.", day(3));
        run(WeekendService.class);
        Notification reminder = posted("offapop_channel_03").get(1);
        assertEquals("Offers Reminder!", text(reminder, Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), tap(reminder).getComponent().getClassName());
        assertTrue(tap(reminder).getBooleanExtra("expirySoon", false));

        prefs("settingsPref").edit().putBoolean("weekendNotifyPref", false).apply();
        run(WeekendService.class);
        // With the weekend preference off, nothing more is posted and the count stays at two.
        assertEquals(2, posted("offapop_channel_03").size());
    }

    /** Waits for the reminders without running the main looper: a service has its reply when it returns. */
    private static void awaitReminders(int count) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds.
        for (long end = System.currentTimeMillis() + 10000; posted("offapop_channel_04").size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(count, posted("offapop_channel_04").size());
    }

    @Test
    public void loginRemindersPostEachServerNotification() throws InterruptedException {
        // the stored days are English, whatever the device's language
        String today = new SimpleDateFormat("EEE", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        // Both day lists hold only today, so both services post.
        prefs("appDetails_pref").edit().putString("weekdays", today).putString("weekends", today).apply();
        Locale locale = Locale.getDefault();
        // Under French the device's day name differs from the stored English one, so the services
        // must compare using English names.
        Locale.setDefault(Locale.FRENCH);
        try {
            run(LoginReminderWeekdayService.class);
            awaitReminders(2);
            // With the intro completed, the second batch's tap opens Login instead of the intro
            // screen.
            prefs("appDetails_pref").edit().putBoolean("introCompleted", true).apply();
            run(LoginReminderWeekendService.class);
            awaitReminders(4);
        } finally {
            Locale.setDefault(locale);
        }
        List<Notification> list = posted("offapop_channel_04");
        assertEquals("Weekend bonanza", text(list.get(0), Notification.EXTRA_TITLE));
        assertNotNull(list.get(0).extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Log in and join our contest to win a weekend trip.", text(list.get(1), Notification.EXTRA_BIG_TEXT));
        // The weekday run's two notifications carry ids 1 and 2 and the contest flags "No" and
        // "Yes".
        for (int i = 0; i < 2; i++) {
            Intent tap = tap(list.get(i));
            assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
            assertTrue(tap.getBooleanExtra("loginFromNotify", false));
            assertEquals(i + 1, tap.getIntExtra("notificationId", 0));
            assertEquals(i == 0 ? "No" : "Yes", tap.getStringExtra("contest"));
        }
        assertEquals(Login.class.getName(), tap(list.get(3)).getComponent().getClassName());
    }

    @Test
    public void loginRemindersStaySilentForCustomersSignInScreensAndOtherDays() {
        String today = new SimpleDateFormat("EEE", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        int calls = server.calls("notifications").size();
        // "Xyz" never matches a day name, so the weekday service stays silent.
        prefs("appDetails_pref").edit().putString("weekdays", "Xyz").putString("weekends", today).apply();
        run(LoginReminderWeekdayService.class);
        // While the sign-in screen is shown the weekend service stays silent, and the flag is
        // reset in finally.
        Constants.signInScreenShown = true;
        try {
            run(LoginReminderWeekendService.class);
        } finally {
            Constants.signInScreenShown = false;
        }
        // A signed-in customer gets no login reminder.
        signIn("Meera", "9051000003", 1, 11);
        run(LoginReminderWeekendService.class);

        prefs("loginPref").edit().clear().apply();
        run(LoginReminderWeekendService.class);
        waitFor(() -> posted("offapop_channel_04").size() == 2);
        // Only the signed-out run reached the server, once, and posted two notifications.
        assertEquals(calls + 1, server.calls("notifications").size());
    }

    @Test
    public void bootSetsEveryAlarmAgain() {
        // 00:00 has already passed, so the first weekday alarm is tomorrow's, still shown as
        // 00:00.
        prefs("appDetails_pref").edit().putInt("weekdayTime", 0).apply(); // past: tomorrow's is the first
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the boot receiver and what it schedules complete.
        idle();

        List<String> alarms = alarms();
        // Six alarms, with request codes 0 to 4 and 6.
        assertEquals(6, alarms.size());
        for (String e : new String[]{"0 OfferReminder null 09:00", "1 LoginReminderWeekdayService weekdayTime 00:00",
                "2 LoginReminderWeekendService weekendTime 09:00", "3 PendingCampaignReceiver null 10:00",
                "4 PendingCampaignReceiver null 19:00", "6 AddFencingReceiver null 10:30"}) {
            assertTrue(alarms + "", alarms.contains(e));
        }
        // The reminder flags record that each group of alarms has been set.
        assertTrue(prefs("reminder").getBoolean("reminder_set", false));
        assertTrue(prefs("reminder").getBoolean("pending_campaign_reminder", false));
        assertTrue(prefs("reminder").getBoolean("geofencing_trigger", false));
    }

    @Test
    public void appDefaultsAreStoredAndLoginRemindersSetAtServerHours() {
        prefs("feedbackPref").edit().putInt("merchantAppOpenCount", 12).putInt("detailsAppOpenCount", 5).apply();
        // a sync at 23:xx on the device's clock, past both hours: the first alarms are tomorrow's
        TimeZone zone = TimeZone.getDefault();
        // Picks a fixed offset where local time is 23:xx. At 10:xx UTC, (35 − 10) % 24 − 12 = −11,
        // and UTC−11 gives 23:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((35 - LocalTime.now(ZoneOffset.UTC).getHour()) % 24 - 12)));
        List<String> alarms;
        try {
            run(SyncAppDefaults.class);
            // Waits for both preference keys and four rows in each reference table.
            waitFor(() -> prefs("appDetails_pref").contains("qr_code_scan_option") && prefs("appDetails_pref").contains("weekdays")
                    && count("SELECT * FROM date_matcher") == 4 && count("SELECT * FROM message_blocking_word") == 4);
            alarms = alarms();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(30, prefs("appDetails_pref").getInt("no_of_days", 0));
        assertEquals("Fri,Sat,Sun", prefs("appDetails_pref").getString("weekends", ""));
        assertTrue(prefs("appDetails_pref").getBoolean("qr_code_enable", false));
        assertEquals(5, prefs("feedbackPref").getInt("ratingEnableCount", 0));
        // The sync resets merchantAppOpenCount from 12 to 0 and keeps detailsAppOpenCount at 5.
        assertEquals(0, prefs("feedbackPref").getInt("merchantAppOpenCount", -1));
        assertEquals(5, prefs("feedbackPref").getInt("detailsAppOpenCount", -1));

        // Only the two login alarms are set, at the server's hours of 19:00 and 11:00.
        assertEquals(2, alarms.size());
        assertTrue(alarms + "", alarms.contains("1 LoginReminderWeekdayService weekdayTime 19:00")
                && alarms.contains("2 LoginReminderWeekendService weekendTime 11:00"));
    }

    @Test
    public void referenceDataIsSyncedAndFavouritesKept() throws Exception {
        int customer = signIn("Kiran", "9051000004", 1, 11);
        run(CityService.class);
        waitFor(() -> count("SELECT * FROM city") == 4);

        syncCategories();
        // Marks master merchant 502 as a favourite directly on the server.
        assertEquals(1, ApiClient.getInstance().getService().addFavMerchant(502, customer, "dev", true).execute().body().get("status").getAsInt());
        run(SyncFavMerchants.class);
        // The sync stores the favourite flag as the text 'true'.
        waitFor(() -> count("SELECT * FROM merchants WHERE merchant_master_id = 502 AND favourite = 'true'") == 1);
        int merchants = count("SELECT * FROM merchants");
        // Clearing the categories and syncing again must add no merchants and keep the favourite.
        db().clearTable("categories");
        syncCategories();
        assertEquals(15, count("SELECT * FROM categories_keyword"));
        assertEquals(merchants, count("SELECT * FROM merchants"));
        assertEquals(1, count("SELECT * FROM merchants WHERE favourite = 'true'"));
    }

    @Test
    public void offersAreUploadedAnalysedAndTheirAnalysisUploaded() {
        signIn("Divya", "9051000005", 1, 11);
        // Merchant code 0 makes the merchant on the device. Element 1 is the offer id and element
        // 0 is the device's merchant code.
        long[] stored = storeOffer(0, "NEWSHP", "Flat 25% off on all bags. Use code BAG25. Valid till 30 Dec 2030.", "2030-12-30");
        long offerId = stored[1];
        // a pushed campaign's offer has no sender code: the server files it under the merchant it names
        syncCategories();
        pizzaCampaign(7291, "Flat 40% off on family pizzas. Use code FAM40.", 5);
        // Setting up MainActivity starts the jobs. Started services are collected until
        // UpdateCategories shows up.
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> started = new ArrayList<>();
        waitFor(() -> {
            started.addAll(startedServices());
            return started.contains(UpdateCategories.class.getName());
        });
        // The analysis job is started exactly once.
        assertEquals(1, Collections.frequency(started, NLUMessageAnalysis.class.getName()));
        assertTrue(started + "", started.contains(SyncOfferMessage.class.getName()) && started.contains(SyncOffersNLU.class.getName()));

        run(SyncOfferMessage.class);
        // The server's answer: its merchant id replaces the device's code on the merchant and on the offer.
        assertEquals(1, count("SELECT * FROM offer_details o JOIN merchants m ON o.merchant_code = m.merchant_code WHERE o.offer_id = ?"
                + " AND o.server = 1 AND m.server = 1 AND m.merchant_code <> ?", "" + offerId, "" + stored[0]));
        assertEquals(0, db().getUnsyncedOffers().size());

        run(NLUMessageAnalysis.class);
        // The analysis pulls the discount text and the coupon code out of the message.
        assertEquals(1, count("SELECT * FROM offers_nlu WHERE offer_id = ? AND nlu_offers = 'Flat 25% off' AND nlu_coupon_code = 'BAG25'", "" + offerId));

        run(SyncOffersNLU.class);
        assertEquals(1, count("SELECT * FROM offer_details WHERE offer_id = ? AND NLU_flag = 2", "" + offerId));
        // Both the device offer and the campaign's offer are flagged 2.
        assertEquals(2, count("SELECT * FROM offer_details WHERE NLU_flag = 2"));
        // The server's payload holds both coupon codes.
        assertTrue(server.calls("customerOffersNLU").toString().contains("BAG25"));
        assertTrue(server.calls("customerOffersNLU").toString().contains("FAM40"));
    }

    @Test
    public void anOfferTheServerAlreadyHoldsIsMarkedSynced() throws Exception {
        int customer = signIn("Nisha", "9051000006", 1, 11);
        storeOffer(0, "BAGZON", "Flat 30% off on travel bags.", day(10));
        // An earlier upload whose answer never came back.
        OfferResponse sent = db().getUnsyncedOffers().get(0);
        sent.customerId = customer;
        // Sends the offer straight to the server, so it holds the offer while the device still has
        // it unsynced.
        ApiClient.getInstance().getService().getCustomerOffers(new Gson().toJson(sent), "Android").execute();

        run(SyncOfferMessage.class);
        // The job finds the server already holds the offer and marks it synced without a second
        // copy.
        assertEquals(0, db().getUnsyncedOffers().size());
    }
}
