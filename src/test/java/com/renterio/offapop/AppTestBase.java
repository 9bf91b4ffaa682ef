package com.renterio.offapop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.renterio.offapop.database.OfferDatabaseHelper;

import androidx.core.app.JobIntentService;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Map;

import java.util.concurrent.Callable;

import offersserver.OffersServer;

/**
 * Shared by the job tests: the offers server's replacement on 127.0.0.1 (one per test class loader), the
 * app pointed at it through api.base.url before ApiClient is first used, and a wait that lets replies
 * from OkHttp's threads reach the main looper, as on a device.
 */
public abstract class AppTestBase {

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
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Field instance = OfferDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // a device has an ANDROID_ID; Robolectric's is null, and Retrofit leaves a null device_id out
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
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
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached in 10 s");
    }

    /** A verified customer of the server, signed in on the device as Login leaves it. */
    protected static int signIn(String name, String mobileNo, int cityId, int areaId) {
        int customerId = server.addCustomer(name, mobileNo, cityId, areaId, true);
        prefs("loginPref").edit().putInt("customer_id", customerId).putString("name", name)
                .putString("mobileNo", mobileNo).putInt("active_status", 1).putInt("city_id", cityId)
                .putInt("area_id", areaId).apply();
        return customerId;
    }
}
