/*
 * Base class for Robolectric tests that run the app against a local offers server. Its static
 * block starts the server and sets the api.base.url property once per class loader. Before each
 * test it resets static state that would outlive Robolectric's fresh application, and after each
 * test it waits for the AsyncTask pool to drain. The helpers drive the app as a device would:
 * sign-in through preferences, server data through real API calls, pushes straight into the FCM
 * service, and activities built and stepped through the main looper, with waitFor polling a
 * condition while the looper runs.
 */
package com.renterio.offapop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.dto.OfferResponse;
import com.renterio.offapop.fcm.FCMIntentService;
import com.renterio.offapop.services.UpdateCategories;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import offersserver.OffersServer;

/**
 * Shared by the job tests: the offers server's replacement on 127.0.0.1 (one per test class loader), the
 * app pointed at it through api.base.url before ApiClient is first used, and a wait that lets replies
 * from OkHttp's threads reach the main looper, as on a device.
 */
public abstract class AppTestBase {

    /**
     * Port 0 lets the system pick a free port; baseUrl gives the address the app is pointed at.
     */
    protected static final OffersServer server = OffersServer.start(0);

    static {
        System.setProperty("api.base.url", server.baseUrl());
        // As on Android, URL.getContent() of an image gives its stream (the JVM's own gives an AWT image).
        URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        } : null);
    }

    /**
     * Robolectric gives each test a new application and data folder: drop the store's singleton and
     * JobIntentService's cached job schedulers of the last one.
     */
    @Before
    public void forgetLastApplication() throws Exception {
        // Reflection reaches JobIntentService's private static map of work enqueuers. Once it is
        // emptied, the next enqueue builds an enqueuer for the new application instead of reusing
        // the last test's.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // Nulling the singleton makes the next getInstance open the store of the current
        // application in its new data folder.
        Field instance = OfferDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // a device has an ANDROID_ID; Robolectric's is null, and Retrofit leaves a null device_id out
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
    }

    /**
     * The screens' AsyncTasks (a home grid's load, say) finish within the test that started them, so that
     * none posts its result into the next test's set-up.
     */
    @After
    public void finishBackgroundTasks() {
        // AsyncTask's shared pool is a ThreadPoolExecutor; the wait ends when no task is running
        // and none is queued.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Runs every main-looper task that is due, such as replies posted from background
                // threads.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // Sleeping in real time lets the OkHttp and AsyncTask threads make progress
                // between polls.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition is rethrown as an AssertionError, so the test
            // fails with it as the cause.
            throw new AssertionError(e);
        }
        fail("condition not reached in 10 s");
    }

    /** A verified customer of the server, signed in on the device as Login leaves it. */
    protected static int signIn(String name, String mobileNo, int cityId, int areaId) {
        // The customer is created on the server first, so the id stored below is one the server
        // knows.
        int customerId = server.addCustomer(name, mobileNo, cityId, areaId, true);
        // apply() updates the in-memory preferences at once, so code that reads loginPref right
        // after sees the customer.
        prefs("loginPref").edit().putInt("customer_id", customerId).putString("name", name)
                .putString("mobileNo", mobileNo).putInt("active_status", 1).putInt("city_id", cityId)
                .putInt("area_id", areaId).apply();
        return customerId;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static OfferDatabaseHelper db() {
        return OfferDatabaseHelper.getInstance(context());
    }

    /** The date offset days from today, as the server and the store write dates. */
    protected static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        // Uses local time and Locale.US digits; for example, offset -1 gives yesterday as
        // yyyy-MM-dd.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /** An offer the customer's phone uploaded earlier (POST customerOffers, as SyncOfferMessage does), which offersList then returns. */
    protected static void serverOffer(int customerId, String sender, String text, int validIn) throws IOException {
        OfferResponse offer = new OfferResponse();
        offer.customerId = customerId;
        offer.smsCarrierCode = sender;
        offer.offerDetails = text;
        offer.offerValidDate = day(validIn);
        // Received yesterday at 10:00, so it falls before any date counted from today.
        offer.offerReceivedDate = day(-1);
        offer.offerReceivedFullTime = day(-1) + " 10:00:00";
        // The call runs synchronously on the test thread, and the assertion fails the test unless
        // the server answers 200.
        assertEquals(200, ApiClient.getInstance().getService().getCustomerOffers(new Gson().toJson(offer), "Android").execute().code());
    }

    /** The server's recorded calls of this endpoint whose field has this value. */
    protected static List<OffersServer.RecordedCall> calls(String endpoint, String field, Object value) {
        List<OffersServer.RecordedCall> list = server.calls(endpoint);
        // String.valueOf lets an int value match the recorded field text: 42 matches "42".
        list.removeIf(c -> !String.valueOf(value).equals(c.field(field)));
        return list;
    }

    /** Categories and merchants synced by UpdateCategories. */
    protected static void syncCategories() {
        // handleIntent runs the service's work on the test thread; the wait that follows covers
        // anything that finishes later.
        Robolectric.buildIntentService(UpdateCategories.class, new Intent()).create().handleIntent();
        // The store holding four categories marks the sync as finished.
        waitFor(() -> db().getCategoryList().size() == 4);
    }

    /** MainActivity after its first offers sync; the grid was read before the sync landed (Login's own sync normally comes first): the next resume shows it. */
    protected static ActivityController<MainActivity> openHome(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : new Intent(context(), MainActivity.class)).setup();
        // dbOfferSyncd in loginPref marks the first offers sync as done.
        waitFor(() -> prefs("loginPref").getBoolean("dbOfferSyncd", false));
        // Pausing and resuming makes the grid read the store again, now with the synced offers.
        return controller.pause().resume();
    }

    protected static Fragment shown(MainActivity main) {
        // Whatever fragment currently fills content_frame, or null when none does.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A push message (key, value, ...) as FCM delivers it. */
    protected static void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key; a repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        // The service is created and its onMessageReceived is called directly, as FCM would call
        // it on delivery.
        Robolectric.buildService(FCMIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("offapop@fcm.googleapis.com").setData(data).build());
    }

    /** A pushed Pizza Corner campaign (flag 1); more pairs set its other fields. */
    protected static void pizzaCampaign(int campaignId, String body, int expiresIn, String... more) {
        List<String> pairs = new ArrayList<>(Arrays.asList("flag", "1", "campaign_id", "" + campaignId, "cate_id", "1", "merchant_id", "101",
                "merchant_name", "Pizza Corner", "merchant_sms_code", "PIZZCR", "title", "Pizza", "body", body, "expiry_date", day(expiresIn),
                "offer_amt", "", "offer_model", "", "offer_cpn", "", "offer_image", "", "applicable_tc", "", "site_link", ""));
        // Extra pairs come after the defaults, so push's map lets them override a default: passing
        // "offer_amt", "50" replaces the empty amount.
        pairs.addAll(Arrays.asList(more));
        push(pairs.toArray(new String[0]));
    }

    /** Class names of the services started since the last look. */
    protected static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Robolectric queues the services that were started; this drains the queue, so a second
        // call returns only newer ones.
        for (Intent i; (i = shadowOf((Application) context()).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    protected static Intent tap(Notification n) {
        // The intent inside the notification's PendingIntent, which is what tapping the
        // notification would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    protected static int icon(ImageView view) {
        // The resource id the drawable was created from, so tests can compare icons by their
        // R.drawable id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The back key as the activity gets it on a device in touch mode (here a focused tab strip would take it first). */
    protected static void back(Activity activity) {
        // onKeyDown is called directly, bypassing focus, so the activity's own back handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // idle() lets any fragment transaction or post triggered by the back key finish.
        idle();
    }

    /** An installed app (store or browser) that answers this intent. */
    protected static void answer(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        // Registering a resolve result makes Robolectric's package manager report this package as
        // handling the intent.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Login on screen with its city list loaded from the server. */
    protected static Login login(Intent intent) {
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        // The city adapter is set once the server's city list has arrived, so its presence marks
        // Login as ready.
        waitFor(() -> login.cityAutoComplete.getAdapter() != null);
        return login;
    }

    protected static void type(Login login, String name, String mobile, String city) {
        ((EditText) login.findViewById(R.id.name)).setText(name);
        ((EditText) login.findViewById(R.id.mobile_no)).setText(mobile);
        // Fills the fields the way a user's typing leaves them; nothing is submitted.
        login.cityAutoComplete.setText(city);
    }
}
