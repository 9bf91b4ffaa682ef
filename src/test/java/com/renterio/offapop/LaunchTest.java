/*
 * Checks where the splash IntroActivity sends the user in each launch state: a fresh install stays
 * on the intro fragment with its start button, a finished intro facing a newer server app version
 * goes to the update screen, a stored customer whose active status is 0 goes to Login, and a
 * signed-in customer reaches MainActivity. The states pile up in the preferences and on the shared
 * server, so the steps must run in this order, and each route call launches a fresh IntroActivity
 * against what the earlier steps left.
 */
package com.renterio.offapop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.renterio.offapop.fragments.IntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    /**
     * Job 1: after the splash IntroActivity routes to the intro, the update screen, Login or MainActivity.
     * What the intro and the update screen then show is in SignInJobsTest (jobs 2 and 3).
     */
    @Test
    public void launchRoutesByInstallVersionAndUser() {
        final IntroActivity first = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor(() -> first.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof IntroFragment
                && first.findViewById(R.id.introStart).getVisibility() == View.VISIBLE);

        prefs("appDetails_pref").edit().putBoolean("introCompleted", true).apply();
        server.setAppVersion(2, "2.0", "Offers by mall.");
        try {
            route(New_update_available.class);
        } finally {
            // Version 1 is put back even when the assertion fails, so the later steps and other
            // tests on the shared server are not sent to the update screen.
            server.setAppVersion(1, "1.0", "Bug fixes and faster offer sync.");
        }

        int customerId = server.addCustomer("Ina Active", "9000000001", 1, 11, false);
        // A customer id with active_status 0 marks a customer who has not finished signing in,
        // which is the state expected to lead to Login.
        prefs("loginPref").edit().putInt("customer_id", customerId).putInt("active_status", 0).apply();
        route(Login.class);

        signIn("Ada Active", "9000000002", 1, 11);
        route(MainActivity.class);
    }

    /** Launches IntroActivity and checks the screen it opens after the splash is of class to. */
    private static void route(Class<?> to) {
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Routing happens only after the splash, not during setup, so the test waits until a
        // started activity is queued before taking it.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
    }
}
