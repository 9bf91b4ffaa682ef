package com.renterio.offapop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.fragments.IntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    /** Job 1: after the splash IntroActivity routes to the intro, the update screen, Login or MainActivity. */
    @Test
    public void launchRoutesByInstallVersionAndUser() {
        // Fresh install: the intro, with the categories and merchants downloaded.
        final IntroActivity first = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor(() -> first.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof IntroFragment
                && first.findViewById(R.id.introStart).getVisibility() == View.VISIBLE);
        SQLiteDatabase db = OfferDatabaseHelper.getInstance(context()).getReadableDatabase();
        assertTrue(DatabaseUtils.queryNumEntries(db, "categories") > 0 && DatabaseUtils.queryNumEntries(db, "merchants") > 0);

        prefs("appDetails_pref").edit().putBoolean("introCompleted", true).apply();
        server.setAppVersion(2, "2.0", "Offers by mall.");
        try {
            Intent update = route(New_update_available.class);
            New_update_available screen = Robolectric.buildActivity(New_update_available.class, update).setup().get();
            assertEquals("New Version 2.0 Update!", ((TextView) screen.findViewById(R.id.version_avail)).getText().toString());
            assertEquals("Offers by mall.", ((TextView) screen.findViewById(R.id.changes_in_version)).getText().toString());
        } finally {
            server.setAppVersion(1, "1.0", "Bug fixes and faster offer sync.");
        }

        int customerId = server.addCustomer("Ina Active", "9000000001", 1, 11, false);
        prefs("loginPref").edit().putInt("customer_id", customerId).putInt("active_status", 0).apply();
        route(Login.class);

        signIn("Ada Active", "9000000002", 1, 11);
        route(MainActivity.class);
    }

    /** Launches IntroActivity and returns the screen it opens after the splash, which must be of class to. */
    private static Intent route(Class<?> to) {
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }
}
