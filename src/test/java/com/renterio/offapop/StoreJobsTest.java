/*
 * Exercises the offer screens a signed-in customer reaches from notifications and store QR codes.
 * They are the notification hub with its JIT, expiring-today, expiring-soon and personal tabs, the
 * today's-offers list, campaign details, the QR scanner with the per-store daily offers, and the
 * upload of store visits. Tests seed the shared server and local database through signIn,
 * serverOffer, pizzaCampaign and insertQrCampaigns, build activities with Robolectric, and read
 * rows through row, which waits on a pager tab until either its list or its empty message shows.
 * Started activities are drained by started and dialogs answered by dialogOkay, so each check sees
 * what the last action produced.
 */
package com.renterio.offapop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.OffersResponse;
import com.renterio.offapop.fragments.CategoryFragment;
import com.renterio.offapop.fragments.NotificationFragment;
import com.renterio.offapop.services.SyncCampaignOffers;
import com.renterio.offapop.services.SyncStoreVisits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.dm7.barcodescanner.core.BarcodeScannerView;

/** Jobs 19-23: notification hub, today's offers, campaign details, store QR code, store visits. Mobile numbers 904... */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest extends AppTestBase {

    /** A campaign push (FCM flag 1) of Pizza Corner; returns the tap intent of its notification. */
    private static Intent campaignPush(int campaignId, String body, String amount, String model, int expiresIn, String image) {
        // The key and value pairs after the expiry become extra campaign fields, which the details
        // screen later shows.
        pizzaCampaign(campaignId, body, expiresIn, "offer_amt", amount, "offer_model", model, "offer_cpn", "HUB20",
                "offer_image", image, "applicable_tc", "Dine-in only.", "site_link", "http://www.pizzacorner.example");
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Finds the posted notification whose text equals the body and returns a copy of its tap
        // intent. It returns null when no posted notification matches.
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (body.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return new Intent(tap(n));
        return null;
    }

    /** Whether the row's expiry label has the "expires today" colour. */
    private static boolean red(View row) {
        // Compares the label's current text colour with dark_red resolved from the app's
        // resources.
        return ((TextView) row.findViewById(R.id.expiry_date)).getCurrentTextColor() == ContextCompat.getColor(context(), R.color.dark_red);
    }

    private static String dialogOkay() {
        // The message is read before the positive button is clicked, and idle runs what the click
        // posts, so the caller sees its effects on return.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = text(dialog.findViewById(android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    /** Shows tab i of a TabPagerAdapter2 pager; returns the list's row n, or null when the empty message shows. */
    private static View row(ViewPager pager, int i, int list, int empty, int n) {
        pager.setCurrentItem(i);
        // The fragment that getItem returns for tab i must already have a view; the list and empty
        // message are looked up in it.
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
        RecyclerView rows = page.findViewById(list);
        // The wait ends once the empty message is visible or the list has laid out more than n
        // children, so asking for row 1 waits for two rows.
        waitFor(() -> page.findViewById(empty).getVisibility() == View.VISIBLE || rows.getChildCount() > n);
        return page.findViewById(empty).getVisibility() == View.VISIBLE ? null : rows.getChildAt(n);
    }

    /** Takes every activity started so far (Robolectric keeps one list per app); returns the last one of cls. */
    private static Intent started(Activity activity, Class<?> cls) {
        Intent found = null;
        // Drains the whole queue, throwing away intents of other classes, so a later call sees
        // only activities started after this one. The result is null when none matched.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    private static ViewPager storeTabs(Intent intent, int tabs) {
        ViewPager pager = Robolectric.buildActivity(CampaignDailyOffers.class, intent).setup().get().findViewById(R.id.qrCodeOfferPager);
        // The pager's adapter fills in after the store's offers load, so its tab count is awaited
        // before any tab is read.
        waitFor(() -> pager.getAdapter().getCount() == tabs);
        return pager;
    }

    @Test
    public void notificationHubFromBannerAndBell() throws Exception {
        int id = signIn("Hub Bell", "9040000019", 1, 11);
        // Expiry 0 puts the first offer in the expiring-today tab and 10 puts the second in
        // expiring-soon, as checked below.
        serverOffer(id, "CAFBRW", "Cafe Brew: free muffin with latte today", 0);
        serverOffer(id, "PIZZCR", "Pizza Corner: 2 large pizzas for Rs.499", 10);
        syncCategories();
        // handleIntent runs the campaign sync on the test thread. The wait then checks that three
        // campaigns reached the database before the home screen reads them.
        Robolectric.buildIntentService(SyncCampaignOffers.class).create().handleIntent();
        waitFor(() -> db().getCampaigns().size() == 3);
        // jitEnable as StoreFencing writes it; the JIT tab fetches the offers of the customer's city
        prefs("appDetails_pref").edit().putBoolean("jitEnable", true).apply();

        MainActivity activity = openHome(null).get();
        ViewPager banner = activity.findViewById(R.id.today_festival_offer);
        waitFor(() -> banner.getAdapter() != null && banner.getChildCount() > 0);
        // Tapping the first banner page opens the notification hub fragment, and back returns to
        // the category fragment.
        banner.getChildAt(0).performClick();
        idle();
        assertTrue(shown(activity) instanceof NotificationFragment);
        back(activity);
        assertTrue(shown(activity) instanceof CategoryFragment);

        // Rebuilding the options menu refreshes the bell badge from the current count. Its parent,
        // the bell's action view, opens the hub.
        activity.invalidateOptionsMenu();
        idle();
        TextView badge = activity.findViewById(R.id.notification_badge);
        assertEquals("1", badge.getText().toString());
        ((View) badge.getParent()).performClick();
        idle();
        ViewPager pager = activity.findViewById(R.id.notificationPager);
        assertEquals("JIT", pager.getAdapter().getPageTitle(0));

        // the countdown shows the time left until the JIT offer's expiry, today 23:59:59
        View row = row(pager, 0, R.id.jitOffersList, R.id.noJitOffer, 0);
        assertEquals("Free cookie with any coffee in the next hour at Cafe Brew.", text(row, R.id.offerDetails));
        // The label must read as HH:MM:SS; for example, 01:02:03 gives 3723 seconds.
        Matcher hms = Pattern.compile("Expires in (\\d\\d):(\\d\\d):(\\d\\d)").matcher(text(row, R.id.expiry_date));
        assertTrue(hms.matches());
        long shown = Integer.parseInt(hms.group(1)) * 3600 + Integer.parseInt(hms.group(2)) * 60 + Integer.parseInt(hms.group(3));
        // Seconds from now until 23:59:59 local time today. The 30 second tolerance covers the
        // time between drawing the label and this check.
        long left = LocalDate.now().atTime(LocalTime.of(23, 59, 59)).atZone(ZoneId.systemDefault()).toEpochSecond() - System.currentTimeMillis() / 1000;
        assertEquals(left, shown, 30);

        row = row(pager, 1, R.id.todayExpiringOffers, R.id.noTodayOffer, 0);
        assertEquals("Cafe Brew: free muffin with latte today", text(row, R.id.offerDetails));
        assertTrue(red(row));
        row = row(pager, 2, R.id.expiringSoonOffers, R.id.noExpiringOffer, 0);
        assertEquals("Pizza Corner: 2 large pizzas for Rs.499", text(row, R.id.offerDetails));
        assertFalse(red(row));

        // Personal row 1 must be marked as expiring today. Asking for it first also waits until
        // both personal rows exist before row 0 is read.
        assertTrue(red(row(pager, 3, R.id.personalOffers, R.id.noPersonalOffer, 1)));
        row = row(pager, 3, R.id.personalOffers, R.id.noPersonalOffer, 0);
        assertEquals("Flat 30% off on all pizzas. Use code PIZZA30. Order at www.pizzacorner.example.", text(row, R.id.offerDetails));
        row.performClick();
        // The tap on the personal row queues a CampaignDetails intent, which is built so its code,
        // discount and terms can be checked.
        View details = Robolectric.buildActivity(CampaignDetails.class, started(activity, CampaignDetails.class)).setup().get().findViewById(android.R.id.content);
        assertEquals("PIZZA30 30% Discount Valid on orders above Rs.300.",
                text(details, R.id.offer_code) + " " + text(details, R.id.offer_perc) + " " + text(details, R.id.tc));
    }

    @Test
    public void notificationHubFromNotificationExtras() {
        int id = signIn("Hub Extras", "9040000029", 2, 21);
        prefs("appDetails_pref").edit().putBoolean("jitEnable", true).apply();

        // the JIT notification (StoreFencing, FCMIntentService); only the JIT tab has offers (the server's); back leads home
        MainActivity jit = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("jitOffer", true)).setup().get();
        ViewPager pager = jit.findViewById(R.id.notificationPager);
        assertEquals("Extra 10% off on jeans for the next two hours.", text(row(pager, 0, R.id.jitOffersList, R.id.noJitOffer, 0), R.id.offerDetails));
        assertNull(row(pager, 1, R.id.todayExpiringOffers, R.id.noTodayOffer, 0));
        assertNull(row(pager, 2, R.id.expiringSoonOffers, R.id.noExpiringOffer, 0));
        assertNull(row(pager, 3, R.id.personalOffers, R.id.noPersonalOffer, 0));
        back(jit);
        assertTrue(shown(jit) instanceof CategoryFragment);

        // WeekendService's notification: the hub audits the user, back leads home
        MainActivity weekend = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("expirySoon", true)).setup().get();
        // Auditing happens off the launch, so the test waits until the audit call for this user
        // reaches the server.
        waitFor(() -> !calls("auditAppUsers", "user_id", id).isEmpty());
        assertTrue(shown(weekend) instanceof NotificationFragment);
        back(weekend);
        assertTrue(shown(weekend) instanceof CategoryFragment);
    }

    @Test
    public void hubRowsRecycleCleanlyAndItsCountdownStopsOnceClosed() throws Exception {
        signIn("Hub Rows", "9040000025", 2, 21);
        syncCategories();
        prefs("appDetails_pref").edit().putBoolean("jitEnable", true).apply();
        // two campaigns without an image: Pizza Corner's, then one of Cafe Brew, here a merchant without a logo
        pizzaCampaign(7008, "Pizza Corner: free dip with every pizza", 3);
        pizzaCampaign(7009, "Cafe Brew: second coffee free", 3, "merchant_id", "102", "merchant_name", "Cafe Brew", "merchant_sms_code", "CAFBRW");
        // Blanking the second merchant's logo makes its row hide the brand block. That sets up the
        // recycling check below.
        db().getWritableDatabase().execSQL("UPDATE merchants SET merchant_logo = '' WHERE merchant_name = ?", new Object[]{"Cafe Brew"});
        MainActivity hub = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("jitOffer", true)).setup().get();
        ViewPager pager = hub.findViewById(R.id.notificationPager);
        // The countdown view is captured now so it can still be checked after the hub has closed.
        TextView countdown = row(pager, 0, R.id.jitOffersList, R.id.noJitOffer, 0).findViewById(R.id.expiry_date);

        // Cafe Brew's row, recycled for Pizza Corner's campaign, shows Pizza Corner's logo
        View cafe = row(pager, 3, R.id.personalOffers, R.id.noPersonalOffer, 1);
        assertEquals("Cafe Brew: second coffee free", text(cafe, R.id.offerDetails));
        assertEquals(View.GONE, cafe.findViewById(R.id.brandDetails).getVisibility());
        RecyclerView personal = (RecyclerView) cafe.getParent();
        // Rebinding the same holder to position 0, whose merchant has a logo, must show the brand
        // block again rather than keep the GONE left from the previous binding.
        personal.getAdapter().bindViewHolder(personal.getChildViewHolder(cafe), 0);
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.brandDetails).getVisibility());

        // the closed hub's JIT countdown no longer ticks
        back(hub);
        // After the text is blanked, the test waits longer than one second, the countdown's
        // smallest unit, and runs the looper. A countdown still ticking would have rewritten the
        // text.
        countdown.setText("");
        Thread.sleep(1500);
        idle();
        assertEquals("", text(countdown));
    }

    @Test
    public void todaysOffersFromTheReminder() {
        signIn("Hub Today", "9040000020", 1, 11);
        syncCategories();
        // Expiry 0 makes the campaign expire today, which is what puts it in the today's-offers
        // list.
        campaignPush(7001, "Pizza Corner: 20% off every pizza, today only", "20", "%", 0, server.imageUrl());

        TodaysOffers screen = Robolectric.buildActivity(TodaysOffers.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.todays_offer_list);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Pizza Corner: 20% off every pizza, today only", text(row, R.id.offerDetails));
        assertEquals("Expiring today", text(row, R.id.expiry_date));
        row.performClick();
        // The row's tap must pass the id of the first offer the database lists as expiring today.
        assertEquals(db().getOffersExpiringToday(0).get(0).offerId, started(screen, OffersAnalysisWithIBMNLU.class).getIntExtra("offerId", -1));
        // Back from this screen opens MainActivity and finishes the screen.
        screen.onBackPressed();
        assertNotNull(started(screen, MainActivity.class));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void campaignDetailsFromNotifications() {
        signIn("Hub Details", "9040000021", 1, 11);
        syncCategories();
        // An empty image is passed, yet the details screen still shows the merchant logo and hides
        // the merchant name.
        Intent tap = campaignPush(7002, "Pizza Corner: Rs.500 off on party orders", "500", "Rs", 3, "");
        View screen = Robolectric.buildActivity(CampaignDetails.class, tap).setup().get().findViewById(android.R.id.content);
        assertEquals("Pizza Corner: Rs.500 off on party orders", text(screen, R.id.offer_msg));
        assertEquals("HUB20 Rs500 http://www.pizzacorner.example Dine-in only.",
                text(screen, R.id.offer_code) + " " + text(screen, R.id.offer_perc) + " " + text(screen, R.id.mer_url) + " " + text(screen, R.id.tc));
        // The valid date is three days of 86400000 ms from now, formatted as dd-MMM-yyyy in
        // English.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(System.currentTimeMillis() + 3 * 86400000L), text(screen, R.id.valid_date));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.merchantLogo).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.merchant_name).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // a tap whose extras lack the expiry date: the offer shows without its validity row, and no expiry dialog
        tap.removeExtra("expiry_date");
        screen = Robolectric.buildActivity(CampaignDetails.class, tap).setup().get().findViewById(android.R.id.content);
        assertEquals("Pizza Corner: Rs.500 off on party orders", text(screen, R.id.offer_msg));
        assertEquals(View.GONE, screen.findViewById(R.id.offerValidLay).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        CampaignDetails expired = Robolectric.buildActivity(CampaignDetails.class,
                campaignPush(7003, "Pizza Corner: 20% off, ended yesterday", "20", "%", -1, "")).setup().get();
        assertEquals("20%", text(expired.findViewById(android.R.id.content), R.id.offer_perc));
        assertEquals(context().getString(R.string.error_msg_3), dialogOkay());
        assertNotNull(started(expired, MainActivity.class));
        assertTrue(expired.isFinishing());
    }

    @Test
    public void storeQrOffers() throws Exception {
        int id = signIn("Hub Scan", "9040000022", 1, 11);
        syncCategories();
        pizzaCampaign(7004, "Pizza Corner: two medium pizzas for Rs.449", 5);
        // Setting the scan option to ENABLE is what makes the home screen's QR button usable here.
        prefs("appDetails_pref").edit().putString("qr_code_scan_option", "ENABLE").apply();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.qr_code_scan).performClick();
        // The tap only asks for the camera permission and does not start the scanner until it is
        // granted.
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(started(home, QRCodeScanner.class));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result array carries 0, PackageManager.PERMISSION_GRANTED, after the permission is
        // also granted on the shadow application.
        home.onRequestPermissionsResult(9, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class, started(home, QRCodeScanner.class)).setup().get();

        // offline: the alert's Okay starts the camera, stopped for the scan, again
        ConnectivityManager network = context().getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the offline step.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        scanner.handleResult(new Result("{\"qr_code_id\": 9001}", null, null, BarcodeFormat.QR_CODE));
        // The camera preview is stopped while a scan is handled, so the camera field reads null
        // until the dialog is answered.
        assertNull(camera(scanner));
        assertEquals(context().getString(R.string.internet_msg), dialogOkay());
        waitFor(() -> camera(scanner) != null);
        shadowOf(network).setActiveNetworkInfo(online);

        // A scan that is not the store's code JSON raises the wrong-QR dialog instead of opening
        // offers.
        scanner.handleResult(new Result("https://example.org/not-a-store", null, null, BarcodeFormat.QR_CODE));
        assertEquals(context().getString(R.string.wrong_qr_scanned), dialogOkay());

        scanner.handleResult(new Result("{\"qr_code_id\": 9001}", null, null, BarcodeFormat.QR_CODE));
        Intent[] daily = new Intent[1];
        waitFor(() -> (daily[0] = started(scanner, CampaignDailyOffers.class)) != null);
        // The server resolves code 9001 to merchant 101 and records the scan for this user.
        assertTrue(calls("QRCodeScan", "user_id", id).stream().anyMatch(c -> "101".equals(c.field("merchant_id"))));
        ViewPager pager = storeTabs(daily[0], 2);

        assertEquals("Pizza Corner", ((TextView) ((Activity) pager.getContext()).findViewById(R.id.toolbar_title)).getText().toString());
        // the customer's own offer of the merchant, then the store's campaign
        assertEquals("Pizza Corner: two medium pizzas for Rs.449", text(row(pager, 0, R.id.personalOfferList, R.id.noQrPersonalOffers, 0), R.id.offerDetails));
        View row = row(pager, 0, R.id.personalOfferList, R.id.noQrPersonalOffers, 1);
        assertEquals("Show this screen for a free garlic bread with any pizza.", text(row, R.id.offerDetails));
        row.performClick();
        // The campaign row opens CampaignDetails with the campaign's offer amount text as an
        // extra.
        assertEquals("Free garlic bread", started((Activity) pager.getContext(), CampaignDetails.class).getStringExtra("offer_amt"));
        View group = row(pager, 1, R.id.storeOfferList, R.id.noQrStoreOffers, 0);
        assertEquals("Food: Lunch combo at Rs.199", text(group, R.id.category) + ": " + text(group, R.id.offers));

        // the store's offers left before their load has finished
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(CampaignDailyOffers.class, daily[0]).create().start().stop().destroy();
        idle();
    }

    /** The camera the scanner's view (its only child) previews, or null while it is stopped. */
    private static Object camera(QRCodeScanner scanner) throws Exception {
        // mCameraWrapper is private to BarcodeScannerView, so it is read by reflection from the
        // scanner's first child view.
        Field camera = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        camera.setAccessible(true);
        return camera.get(((ViewGroup) scanner.findViewById(R.id.content_frame)).getChildAt(0));
    }

    @Test
    public void storeOffersShowTheBrandBesideAnOfferOfNoBrand() throws Exception {
        int id = signIn("Hub Brands", "9040000024", 2, 21);
        // execute runs the scan call on this thread and body gives the parsed reply, which is then
        // changed before being stored.
        OffersResponse reply = ApiClient.getInstance().getService().scanQRCode(id, 2, 21, 103).execute().body();
        // the store's own offer, of no brand, in StyleHub's shop category
        OffersResponse.OfferItem own = reply.new OfferItem(), styleHub = reply.dailyOffers.get(0);
        own.offerId = 404;
        own.shopCategory = styleHub.shopCategory;
        own.brand = "";
        own.offerMessage = "Free alterations today";
        own.expiryDate = styleHub.expiryDate;
        own.createdDateTime = styleHub.createdDateTime;
        reply.dailyOffers.add(own);
        db().insertQrCampaigns(reply, 2, 21);
        ViewPager pager = storeTabs(new Intent(context(), CampaignDailyOffers.class).putExtra("merchant_name", "StyleHub"), 2);
        View group = row(pager, 1, R.id.storeOfferList, R.id.noQrStoreOffers, 0);
        // The group holds both offers, and the brand block and logo stay visible beside the offer
        // with an empty brand.
        assertEquals(2, ((ViewGroup) group.findViewById(R.id.offersLay)).getChildCount());
        assertEquals(View.VISIBLE, group.findViewById(R.id.brandDetails).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.brandLogo).getVisibility());
    }

    private static List<String> visitsSent(int customerId) {
        // Each recorded storeVisits call of the customer is reduced to its store_visits field, in
        // the order the calls were made.
        return calls("storeVisits", "customer_id", customerId).stream().map(c -> c.field("store_visits")).collect(Collectors.toList());
    }

    @Test
    public void storeVisitsSentOnceAndTodaysStoreCampaignMarked() throws Exception {
        int id = signIn("Hub Visit", "9040000023", 2, 21);
        // QRCodeScanner's store of the server's reply, here with the store's campaign ending today
        OffersResponse reply = ApiClient.getInstance().getService().scanQRCode(id, 2, 21, 103).execute().body();
        // day(0) makes the store campaign end today, so its row in the personal tab must be marked
        // as expiring today.
        reply.campaignOffers.get(0).offerValidDate = day(0);
        db().insertQrCampaigns(reply, 2, 21);
        ViewPager pager = storeTabs(new Intent(context(), CampaignDailyOffers.class).putExtra("merchant_name", "StyleHub"), 2);
        assertTrue(red(row(pager, 0, R.id.personalOfferList, R.id.noQrPersonalOffers, 0)));
        Activity store = (Activity) pager.getContext();
        Intent sync;
        // The empty loop skips other started services until the SyncStoreVisits intent. It stops
        // with null if none was queued.
        while ((sync = shadowOf(store.getApplication()).getNextStartedService()) != null && !sync.getComponent().getClassName().equals(SyncStoreVisits.class.getName())) { }
        assertNotNull(sync);

        // as the service's worker thread takes each intent, with no pass of the main looper, which has the replies, in between
        Intent work = sync;
        // The service is created but its intent is not handled; onHandleIntent is protected, so
        // each pass calls it by reflection without running the main looper, which delivers the
        // upload replies.
        SyncStoreVisits service = Robolectric.buildIntentService(SyncStoreVisits.class, work).create().get();
        Runnable handle = () -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, work));
        handle.run();
        // another store's visits, loaded by a second intent (offline) before the first upload's answer, stay pending
        db().insertQrCampaigns(ApiClient.getInstance().getService().scanQRCode(id, 1, 11, 101).execute().body(), 1, 11);
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        handle.run();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Two items remain pending: the first upload's reply clears only the visits it sent,
        // leaving the offline store's pair.
        waitFor(() -> db().getStoreVisitItems().size() == 2);
        handle.run();
        waitFor(() -> db().getStoreVisitItems().isEmpty());
        handle.run();
        waitFor(() -> visitsSent(id).size() == 3);
        // Three uploads are expected: the first store's pair, then the second store's pair once
        // back online, then an empty list from the last pass with nothing pending.
        assertEquals("[[{\"id\":302,\"type\":1},{\"id\":403,\"type\":2}], [{\"id\":301,\"type\":1},{\"id\":401,\"type\":2}], []]", visitsSent(id).toString());
    }
}
