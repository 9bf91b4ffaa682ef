/*
 * Drives the app's background jobs for campaigns, mall geofences, the install referrer, push
 * messages and the push token under Robolectric, checking each against a recording fake server.
 * Each test signs a customer in, fires a trigger such as a push, alarm broadcast, geofence event
 * or permission result, and asserts which JobIntentService class sits in the JobScheduler under
 * the expected job id. It then runs that service's onHandleWork directly and checks the SQLite row
 * counts, the posted notifications and their channels and tap intents, the shared preferences and
 * the server calls. Helpers poll with waitFor, because much of the work finishes asynchronously.
 */
package com.renterio.offapop.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.firebase.iid.FirebaseInstanceId;
import com.renterio.offapop.AppTestBase;
import com.renterio.offapop.CampaignDetails;
import com.renterio.offapop.IntroActivity;
import com.renterio.offapop.Login;
import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.broadcast.receiver.AddFencingReceiver;
import com.renterio.offapop.broadcast.receiver.GeofenceBroadcastReceiver;
import com.renterio.offapop.broadcast.receiver.PendingCampaignReceiver;
import com.renterio.offapop.fcm.FCMregisteration;
import com.renterio.offapop.fcm.PushNotifyRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import offersserver.OffersServer.RecordedCall;

/** Jobs 30-35: campaigns, mall geofences, install referrer, push messages and token. Mobile numbers 906... */
@RunWith(RobolectricTestRunner.class)
public class CampaignPushJobsTest extends AppTestBase {

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits for a posted notification with this title; its channel must have been created. */
    private static Notification posted(String title) {
        // A one-slot array, because a local captured by the lambda must be effectively final.
        final Notification[] found = new Notification[1];
        waitFor(() -> {
            // Scans every posted notification on each poll; if several share the title, the last
            // one in the list wins.
            for (Notification n : shadowOf(notifications()).getAllNotifications())
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) found[0] = n;
            return found[0] != null;
        });
        // Reached only after waitFor has seen a match. It asserts that the NotificationManager
        // also holds the channel the notification names.
        assertNotNull("channel " + found[0].getChannelId(), notifications().getNotificationChannel(found[0].getChannelId()));
        return found[0];
    }

    private static long rows(String table) {
        // queryNumEntries counts every row of the table, so each caller asserts a total, not a
        // delta.
        return DatabaseUtils.queryNumEntries(db().getReadableDatabase(), table);
    }

    /** The service a trigger handed its work to (JobIntentService enqueues a job; the host runs it). */
    private static String queued(int jobId) {
        // getPendingJob gives null when nothing was queued under that id, so a missing job fails
        // here with a NullPointerException rather than an assertion message.
        return context().getSystemService(JobScheduler.class).getPendingJob(jobId).getService().getClassName();
    }

    /**
     * Waits until at least one recorded call to the endpoint has the field equal to the value,
     * then returns the first one in that list.
     */
    private static RecordedCall call(String endpoint, String field, Object value) {
        waitFor(() -> calls(endpoint, field, value).size() > 0);
        return calls(endpoint, field, value).get(0);
    }

    /** Delivered as an alarm's or Play services' PendingIntent (or Play's INSTALL_REFERRER) is. */
    private static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        // idle() follows the send so that the receiver's work has run before the caller asserts on
        // queued jobs or preferences.
        idle();
    }

    /** A geofencing event as Play services delivers it to the registered PendingIntent. */
    private static Intent fenceEvent(int transition, String mallId) {
        // Transition types 3 combines the ENTER (1) and EXIT (2) bits. The request id carries the
        // mall id that the receiver must match against stored malls.
        Geofence fence = new Geofence.Builder().setRequestId(mallId).setCircularRegion(18.5622, 73.9167, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(3).build();
        Intent intent = new Intent(context(), GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition);
        // Serialises the fence into the geofence-list extra, so the receiver can parse the intent
        // as a real geofencing event along with the transition extra.
        SafeParcelableSerializer.serializeIterableToIntentExtra(Collections.singletonList((SafeParcelable) fence), intent,
                "com.google.android.location.intent.extra.geofence_list");
        return intent;
    }

    // 30, 34 (flag 3): LatestCampaign with one campaign for the customer: stored, reported, notified with its details
    @Test
    public void latestCampaignFromPushNotifiesItsCampaign() throws Exception {
        int id = signIn("Asha", "9060000301", 3, 31);   // Bengaluru: campaigns 201 and 203
        // Marks campaign 203 as already notified, so the latest-campaign work finds only 201. The
        // first recorded saveCampaignNotify call is therefore this one, and the app's own report
        // is the second (index 1, campaign 201).
        ApiClient.getInstance().getService().saveCampaignNotify(id, 203).execute();
        push("flag", "3");
        assertEquals(LatestCampaign.class.getName(), queued(402));
        // The enqueued job is not run by itself, so the test runs the work on a fresh service
        // instance.
        Robolectric.buildService(LatestCampaign.class).create().get().onHandleWork(new Intent());
        // Asserted right after onHandleWork returns, before waiting for the notification.
        assertEquals(1, rows("campaign"));   // stored before the work (and its wakelock) ends

        Notification n = posted("Pizza Corner - Pizza Fiesta");
        assertEquals("offapop_channel_02", n.getChannelId());
        // The tap intent carries the campaign's coupon and the fromNotification flag into
        // CampaignDetails.
        Intent details = tap(n);
        assertEquals(CampaignDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("PIZZA30", details.getStringExtra("offer_cpn"));
        assertTrue(details.getBooleanExtra("fromNotification", false));
        assertEquals(1, rows("offer_details"));
        waitFor(() -> calls("saveCampaignNotify", "user_id", id).size() == 2);
        assertEquals("201", calls("saveCampaignNotify", "user_id", id).get(1).field("campaign_id"));
    }

    // 30: the 10:00 / 19:00 alarm: several campaigns stored once each, reported, one summary
    @Test
    public void pendingCampaignAlarmStoresAndSummarises() {
        int id = signIn("Ravi", "9060000302", 1, 11);   // Pune: 201, 202, 203
        broadcast(new Intent(context(), PendingCampaignReceiver.class));
        // The alarm receiver must hand its work to PendingCampaign under job id 401.
        assertEquals(PendingCampaign.class.getName(), queued(401));
        Robolectric.buildService(PendingCampaign.class).create().get().onHandleWork(new Intent());
        // Three campaigns give three rows and three offer rows but only one summary notification,
        // which opens IntroActivity rather than a campaign.
        assertEquals(3, rows("campaign"));

        Notification n = posted("New offers for you");
        assertEquals("offapop_channel_05", n.getChannelId());
        assertEquals(IntroActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals(3, rows("offer_details"));
        waitFor(() -> calls("saveCampaignNotify", "user_id", id).size() == 3);
    }

    // 31: after the location permission, and at the 10:30 alarm: malls from GET malls stored, their geofences requested from Play services
    @Test
    public void fencingAlarmStoresMallsAndRequestsGeofences() {
        signIn("Gopal", "9060000308", 2, 22);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's start-up asks for the location permission with request code 34.
        assertEquals(34, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted in the shadow first, then the result callback is called by
        // hand, as the framework would after the dialog.
        home.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(AddGeoFencing.class.getName(), queued(501));
        // Clears the job queued by the permission path, so the next assertion proves that the
        // alarm receiver enqueues job 501 on its own.
        context().getSystemService(JobScheduler.class).cancelAll();
        broadcast(new Intent(context(), AddFencingReceiver.class));
        assertEquals(AddGeoFencing.class.getName(), queued(501));
        Robolectric.buildService(AddGeoFencing.class).create().get().onHandleWork(new Intent());
        waitFor(() -> rows("malls") == 2);
        // Play services (the device's host of geofences) is absent here: the request fails in its client
        waitFor(() -> ShadowLog.getLogsForTag("GooglePlayServicesUtil").size() > 0);
        assertEquals("Google Play Store is missing.", ShadowLog.getLogsForTag("GooglePlayServicesUtil").get(0).msg);
        // a city with no malls: no fence to request, and the stored malls are cleared
        server.answerNext("malls", "{\"status\":1,\"malls\":[]}");
        Robolectric.buildService(AddGeoFencing.class).create().get().onHandleWork(new Intent());
        waitFor(() -> rows("malls") == 0);
    }

    // 30: fetches answered with status 1 and no campaign list store and show nothing
    @Test
    public void campaignFetchesWithoutAListShowNothing() {
        // No user is signed in here. Both fetches get status 1 without a list, and neither may
        // post a notification or store a campaign.
        server.answerNext("latestCampaigns", "{\"status\":1}");
        Robolectric.buildService(LatestCampaign.class).create().get().onHandleWork(new Intent());
        server.answerNext("userPendingCampaigns", "{\"status\":1}");
        Robolectric.buildService(PendingCampaign.class).create().get().onHandleWork(new Intent());
        idle();
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(0, rows("campaign"));
    }

    // 32: entering a seeded mall, then leaving it
    @Test
    public void enteringAndLeavingAMall() throws Exception {
        int id = signIn("Meera", "9060000303", 1, 13);
        // Seeds the malls table straight from the server's answer, so that request id "1" in the
        // event matches a stored mall.
        db().insertMalls(ApiClient.getInstance().getService().getMalls().execute().body());
        Intent enter = fenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER, "1");
        broadcast(enter);
        assertEquals(StoreFencing.class.getName(), queued(502));
        // Runs the work with the same intent that was broadcast, so it reads the transition and
        // fence from it.
        Robolectric.buildService(StoreFencing.class).create().get().onHandleWork(enter);

        // Entering turns jitEnable on. After the exit, the default of true in the lookup means the
        // flag must have been written as false.
        assertTrue(prefs("appDetails_pref").getBoolean("jitEnable", false));
        Notification welcome = posted("Welcome to Phoenix Marketcity");
        assertEquals("Welcome to Phoenix Marketcity! Today's offers are waiting for you.", String.valueOf(welcome.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("offapop_channel_06", welcome.getChannelId());
        Notification jit = posted("Cafe Brew - Coffee break");
        assertEquals("offapop_channel_07", jit.getChannelId());
        assertTrue(tap(jit).getBooleanExtra("jitOffer", false));
        assertEquals(MainActivity.class.getName(), tap(jit).getComponent().getClassName());
        assertEquals(2, rows("offer_details"));
        // The fence report sends userEnterExit "1" on enter; the second call, after the exit,
        // sends "2".
        assertEquals("1", call("fencedAppUser", "user_id", id).field("userEnterExit"));

        Robolectric.buildService(StoreFencing.class).create().get().onHandleWork(fenceEvent(Geofence.GEOFENCE_TRANSITION_EXIT, "1"));
        assertFalse(prefs("appDetails_pref").getBoolean("jitEnable", true));
        waitFor(() -> calls("fencedAppUser", "user_id", id).size() == 2);
        assertEquals("2", calls("fencedAppUser", "user_id", id).get(1).field("userEnterExit"));
    }

    // 33: the install referrer as the share link carries it, then the referral upload
    @Test
    public void installReferrerIsStoredAndSent() throws Exception {
        int from = server.addCustomer("Sunil", "9060000304", 1, 11, true);
        // The referrer value is percent-encoded, so getQueryParameter decodes it to
        // source=app&sourceid=1&fromuserid=<from>. The three preference asserts below check those
        // fields parsed, with sourceid and fromuserid stored as ints.
        String link = "https://play.google.com/store/apps/details?id=" + context().getPackageName() + "&referrer=" + "source%3Dapp%26sourceid%3D1%26fromuserid%3D" + from;
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", Uri.parse(link).getQueryParameter("referrer"));
        broadcast(referrer);   // to the receiver the manifest registers for it
        waitFor(() -> prefs("appDetails_pref").getBoolean("saveDeviceDetails", false));
        assertEquals("app", prefs("referralDetails").getString("source", null));
        assertEquals(1, prefs("referralDetails").getInt("sourceid", 0));
        assertEquals(from, prefs("referralDetails").getInt("fromuserid", 0));
        assertEquals(ReferralService.class.getName(), queued(40));
        Robolectric.buildService(ReferralService.class).create().get().onHandleWork(referrer);
        waitFor(() -> prefs("referralDetails").getInt("referral_id", 0) != 0);
        assertEquals("a1b2c3d4e5f60708", call("saveReferralDetails", "from_user_id", from).field("to_device_id"));
        // the next sign-in carries the referral
        Login login = login(null);
        type(login, "Nisha", "9060000307", "Pune");
        login.findViewById(R.id.b_login).performClick();
        RecordedCall signIn = call("login", "mobile_no", "9060000307");
        assertEquals(String.valueOf(prefs("referralDetails").getInt("referral_id", 0)), signIn.field("share_referral_id"));
        assertEquals("app", signIn.field("referral_source"));
    }

    // 34: flags 1, 2, 5 and the push switch
    @Test
    public void pushMessages() throws Exception {
        int id = signIn("Kiran", "9060000305", 1, 12);
        // Alternating key/value pairs: index 3 holds the campaign_id value and index 11 the title
        // value, which the edits below overwrite in place.
        String[] campaign = {"flag", "1", "campaign_id", "203", "cate_id", "4", "merchant_id", "106", "merchant_name",
                "FlyHigh Travels", "title", "Holiday Flights", "body", "12% cashback on flights. Code FLY12.", "offer_cpn", "FLY12",
                "expiry_date", "2099-01-01", "offer_image", ""};
        push(campaign);
        Notification n = posted("Holiday Flights");
        // a new campaign id with a text already stored, then another merchant's campaign: each opens its own details
        campaign[3] = "206";
        campaign[11] = "Flights again";
        push(campaign);
        push("flag", "1", "campaign_id", "207", "cate_id", "3", "merchant_id", "105", "merchant_name", "GadgetWorld", "title", "Phone days",
                "body", "Phones from Rs.4999 this week.", "offer_cpn", "PHONE5", "expiry_date", "2099-01-01", "offer_image", "");
        Notification again = posted("Flights again");
        assertEquals(CampaignDetails.class.getName(), tap(n).getComponent().getClassName());
        // Each notification keeps its own tap intent: both FlyHigh campaigns carry FLY12 and the
        // GadgetWorld one PHONE5, so a later push did not replace an earlier one's extras.
        assertEquals("FLY12 FLY12 PHONE5", tap(n).getStringExtra("offer_cpn") + " " + tap(again).getStringExtra("offer_cpn")
                + " " + tap(posted("Phone days")).getStringExtra("offer_cpn"));
        Robolectric.buildActivity(CampaignDetails.class, tap(again)).setup();
        assertEquals(3, rows("campaign"));
        // Three campaign ids give three campaign rows, yet only two offer rows are expected.
        assertEquals(2, rows("offer_details"));
        List<Intent> refresh = shadowOf((Application) context()).getBroadcastIntents();
        // One of the sent broadcasts must be SMS_RECEIVER with new_message true.
        assertTrue(refresh.stream().anyMatch(i -> "SMS_RECEIVER".equals(i.getAction()) && i.getBooleanExtra("new_message", false)));
        assertEquals("203", call("saveCampaignNotify", "user_id", id).field("campaign_id"));

        push("flag", "2", "title", "Hello", "body", "News for you");
        assertEquals(IntroActivity.class.getName(), tap(posted("Hello")).getComponent().getClassName());
        // Flag 4 only enqueues PendingCampaign under job 401; the work is then run by hand.
        push("flag", "4");
        assertEquals(PendingCampaign.class.getName(), queued(401));
        // pending fetches that find one campaign each notify it with its own details
        ApiClient.getInstance().getService().saveCampaignNotify(id, 202).execute();
        Robolectric.buildService(PendingCampaign.class).create().get().onHandleWork(new Intent());
        Notification pizza = posted("Pizza Corner - Pizza Fiesta");
        int other = signIn("Kabir", "9060000308", 1, 12);
        // The second customer has 201 and 203 marked, leaving one pending campaign, whose body the
        // FreshMart notification's tap intent must carry.
        ApiClient.getInstance().getService().saveCampaignNotify(other, 201).execute();
        ApiClient.getInstance().getService().saveCampaignNotify(other, 203).execute();
        Robolectric.buildService(PendingCampaign.class).create().get().onHandleWork(new Intent());
        assertEquals("Rs.100 off on fruits and vegetables, today only.", tap(posted("FreshMart - Fresh Friday")).getStringExtra("body"));
        // The first customer's earlier notifications still open their own coupons after the second
        // customer's pending notification was posted.
        assertEquals("PIZZA30 FLY12", tap(pizza).getStringExtra("offer_cpn") + " " + tap(n).getStringExtra("offer_cpn"));
        push("flag", "5");
        assertTrue(tap(posted("Cafe Brew - Coffee break")).getBooleanExtra("jitOffer", false));

        // switched off in the settings: nothing
        int before = shadowOf(notifications()).size();
        prefs("settingsPref").edit().putBoolean("pushNotifyPref", false).apply();
        push("flag", "2", "title", "Muted", "body", "Not shown");
        push("flag", "3");
        assertEquals(before, shadowOf(notifications()).size());
        // With push switched off, flag 3 must not enqueue job 402 either; getPendingJob gives null
        // for an id with no job.
        assertNull(context().getSystemService(JobScheduler.class).getPendingJob(402));
    }

    // 35: the push token sent to the server
    @Test
    public void pushTokenRegistered() {
        int id = signIn("Latha", "9060000306", 2, 21);
        // handleIntent runs the IntentService's work on the test thread.
        Robolectric.buildIntentService(PushNotifyRegister.class, new Intent()).create().handleIntent();
        waitFor(() -> prefs("loginPref").getBoolean("fcm_registered", false));
        // The fcm_key sent must equal the token FirebaseInstanceId currently reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), call("pushnotifyregister", "customer_id", id).field("fcm_key"));
        // a new token (com.google.firebase.INSTANCE_ID_EVENT) is sent the same way
        Robolectric.buildService(FCMregisteration.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        waitFor(() -> calls("pushnotifyregister", "customer_id", id).size() == 2);
        // registered: MainActivity's start-up no longer starts the registration
        Robolectric.buildActivity(MainActivity.class).setup();
        // Started services are collected across polls until SyncOfferMessage appears. Only then is
        // PushNotifyRegister checked to be absent, so the check follows MainActivity's start-up
        // work.
        List<String> started = new ArrayList<>();
        waitFor(() -> {
            started.addAll(startedServices());
            return started.contains(SyncOfferMessage.class.getName());
        });
        assertFalse(started.contains(PushNotifyRegister.class.getName()));
    }
}
