/*
 * Drives the first-run and sign-in screens end to end against the shared test offers server: the
 * intro downloading categories, the forced-update screen and its store links, login checks and
 * city/area pickers, phone verification, profile editing from the drawer and the privacy policy
 * page. Each test builds activities with Robolectric, feeds them input, follows the intents the
 * app starts through nextActivity, and then checks three things: what the server recorded, what
 * landed in the local database, and what was written to the loginPref and appDetails_pref
 * preferences. A test that changes the server's app version puts it back in a finally block,
 * because every test shares that server.
 */
package com.renterio.offapop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.app.AlertDialog;

import com.renterio.offapop.fcm.PushNotifyRegister;
import com.renterio.offapop.fragments.IntroFragment;
import com.renterio.offapop.services.SyncCampaignOffers;
import com.renterio.offapop.services.SyncFavMerchants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.List;

import offersserver.OffersServer;

/** Jobs 2-7: first-run intro, forced update, login, verification, profile, privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends AppTestBase {

    /**
     * The cast gives access to Robolectric's shadow of the application, which holds the queue of
     * activities started from any of the app's contexts.
     */
    private static Application app() {
        return (Application) context();
    }

    /** The next activity started by the app (waiting for it), as an intent. */
    private static Intent nextActivity() {
        // A one-element array lets the lambda handed to waitFor keep the intent it polled, since a
        // lambda may capture only effectively final locals. Each poll takes one intent off the
        // queue, so stale intents from earlier steps would be returned first.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String alertMessage() {
        // Reads the message view of the most recently shown dialog, so it must be called right
        // after the action that raised the alert.
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    private static int count(String sql, String... args) {
        // Try-with-resources closes the cursor even when an assertion later fails.
        try (Cursor c = db().getReadableDatabase().rawQuery(sql, args)) {
            // Meant for one-value aggregates such as COUNT(*): it reads column 0 of the first row,
            // and a query returning no rows would make getInt fail.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Picks a suggestion as the drop-down does: its text goes in, then the item listener runs. */
    private static void pick(AutoCompleteTextView field, String text) {
        field.setText(text);
        // The listener is given a null parent and position 0, so the pick rests on the text set
        // just before rather than on an adapter position.
        field.getOnItemClickListener().onItemClick(null, field, 0, 0);
    }

    @Test
    public void firstRunIntroDownloadsCategoriesThenLogin() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor(() -> intro.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof IntroFragment
                && intro.findViewById(R.id.introStart).getVisibility() == View.VISIBLE);
        // The category count is exact because the intro's download replaces them. Merchants are
        // only bounded below because the database outlives a single test.
        assertEquals(5, count("SELECT COUNT(*) FROM categories"));
        assertTrue(count("SELECT COUNT(*) FROM merchants") >= 8); // the seeded 8, and those other tests uploaded
        intro.findViewById(R.id.introStart).performClick();
        // This flag is what LaunchTest sets by hand to get past the intro.
        assertTrue(prefs("appDetails_pref").getBoolean("introCompleted", false));
        assertEquals(Login.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void forcedUpdateShowsVersionAndOpensStore() {
        prefs("appDetails_pref").edit().putBoolean("introCompleted", true).apply();
        // Version code 7 is above the version 1 restored in finally, which is what routes the
        // launch to the update screen.
        server.setAppVersion(7, "2.1", "Offers of nearby malls.");
        Intent update;
        try {
            Robolectric.buildActivity(IntroActivity.class).setup();
            update = nextActivity();
        } finally {
            server.setAppVersion(1, "1.0", "Bug fixes and faster offer sync.");
        }
        New_update_available screen = Robolectric.buildActivity(New_update_available.class, update).setup().get();
        assertEquals("New Version 2.1 Update!", text(screen.findViewById(R.id.version_avail)));
        assertEquals("Offers of nearby malls.", text(screen.findViewById(R.id.changes_in_version)));
        // The skip button stays gone for this forced update.
        assertEquals(View.GONE, screen.findViewById(R.id.skip).getVisibility());

        Uri market = Uri.parse("market://details?id=com.renterio.offapop");
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.renterio.offapop");
        // With activity checks on, startActivity fails for an intent that no registered activity
        // resolves. That lets the store fallback run once the market resolver is removed.
        shadowOf(app()).checkActivities(true);
        answer(new Intent(Intent.ACTION_VIEW, web), "browser");
        answer(new Intent(Intent.ACTION_VIEW, market), "store");
        // While both URLs resolve, the update button opens the market URI first.
        screen.findViewById(R.id.update).performClick();
        assertEquals(market, nextActivity().getData());
        // Removing the market resolver makes the second click fall back to the web URL and show
        // the toast, whose text, leading space included, is matched exactly.
        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, market), "store");
        screen.findViewById(R.id.update).performClick();
        assertEquals(web, nextActivity().getData());
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifiedCustomerLogsInToMain() throws Exception {
        // The city and area ids 2 and 21 given here are the ones the login request is later
        // expected to carry.
        int id = server.addCustomer("Ravi Kumar", "9010000002", 2, 21, true);
        String offer = "Pizza Corner: 2 large pizzas for Rs.499";
        serverOffer(id, "PIZZCR", offer, 10);

        Login login = login(null);
        // The city adapter holds five entries, with Others first.
        assertEquals("Others", login.cityAutoComplete.getAdapter().getItem(0).toString());
        assertEquals(5, login.cityAutoComplete.getAdapter().getCount());
        type(login, "Ravi Kumar", "9010000002", "");
        pick(login.cityAutoComplete, "Mumbai");
        waitFor(() -> login.areaAutoComplete.getAdapter() != null);
        // The last recorded areas request must name city 2, which proves that choosing the city
        // fetched that city's areas from the server.
        assertEquals("2", server.calls("areas").get(server.calls("areas").size() - 1).field("city_id"));
        assertEquals(3, login.areaAutoComplete.getAdapter().getCount());
        // "an" typed, then "anx": on a device the filter thread's pass for "anx" can run while the UI thread has yet to
        // publish the one for "an", whose suggestions must then show
        Filter areas = ((Filterable) login.areaAutoComplete.getAdapter()).getFilter();
        // performFiltering and publishResults are protected, so they are reached through
        // ReflectionHelpers. The result of the an pass is kept, the anx pass runs, and then the an
        // result is published; the adapter must show the two matches of an, not the state left by
        // anx.
        Object an = ReflectionHelpers.callInstanceMethod(areas, "performFiltering", ClassParameter.from(CharSequence.class, "an"));
        ReflectionHelpers.callInstanceMethod(areas, "performFiltering", ClassParameter.from(CharSequence.class, "anx"));
        ReflectionHelpers.callInstanceMethod(areas, "publishResults", ClassParameter.from(CharSequence.class, "an"),
                ClassParameter.from(an.getClass(), an));
        assertEquals(2, login.areaAutoComplete.getAdapter().getCount());
        // The first of the filtered areas is chosen, so the area id sent comes from the filter
        // result.
        pick(login.areaAutoComplete, login.areaAutoComplete.getAdapter().getItem(0).toString());
        login.findViewById(R.id.b_login).performClick();

        Intent main = nextActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The login request for this number is looked up among the server's recorded calls, and
        // its city and area ids must match the picks.
        OffersServer.RecordedCall sent = calls("login", "mobile_no", "9010000002").get(0);
        assertEquals("2 21", sent.field("city_id") + " " + sent.field("area_id"));
        // A verified customer's login triggers exactly one audit call and one offers-list fetch,
        // and the fetched offer is stored once in offer_details.
        assertEquals(1, calls("auditAppUsers", "user_id", id).size());
        assertEquals(1, calls("offersList", "customer_id", id).size());
        assertEquals(1, count("SELECT COUNT(*) FROM offer_details WHERE full_message = ?", offer));
        // active_status 1 marks the customer as fully signed in, as opposed to the 0 written for
        // an unverified one.
        assertEquals(1, prefs("loginPref").getInt("active_status", 0));
        assertTrue(startedServices().containsAll(Arrays.asList(SyncFavMerchants.class.getName(), SyncCampaignOffers.class.getName(),
                PushNotifyRegister.class.getName())));
    }

    @Test
    public void loginAlertsStopBadInput() {
        Login login = login(null);
        // Each step fixes the previous error, so only one check fails at a time and the alerts
        // arrive in order: name, mobile number, city. A name of spaces counts as empty, five
        // digits is too short, and a city outside the list is refused.
        type(login, "  ", "9010000005", "Pune");
        login.findViewById(R.id.b_login).performClick();
        assertEquals("Please enter your Name", alertMessage());
        type(login, "Asha", "90100", "Pune");
        login.findViewById(R.id.b_login).performClick();
        assertEquals("Please enter a valid Mobile No.", alertMessage());
        type(login, "Asha", "9010000005", "Atlantis");
        login.findViewById(R.id.b_login).performClick();
        assertEquals("Please select the City", alertMessage());
        // The fields' own filters: letters and spaces in the name, digits in the number.
        type(login, "Asha2", "90a1", "");
        assertEquals("", text(login.findViewById(R.id.name)) + text(login.findViewById(R.id.mobile_no)));
        // None of the refused attempts reached the server's login endpoint.
        assertTrue(calls("login", "mobile_no", "9010000005").isEmpty());
    }

    @Test
    public void newCustomerVerifiesNumberThenSeesContest() {
        // The extras imitate a tap on a contest notification, and the contest flag must survive
        // verification all the way to MainActivity.
        Intent fromNotice = new Intent(context(), Login.class).putExtra("loginFromNotify", true).putExtra("notificationId", 2)
                .putExtra("contest", "Yes");
        Login login = login(fromNotice);
        type(login, "Meera", "9010000003", "Bengaluru");
        login.findViewById(R.id.b_login).performClick();
        Intent verification = nextActivity();
        assertEquals(MobileNoVerification.class.getName(), verification.getComponent().getClassName());
        // A new, unverified customer gets active_status 0, and the customer id stored locally is
        // the one handed to the verification screen.
        assertEquals(0, prefs("loginPref").getInt("active_status", -1));
        int id = prefs("loginPref").getInt("customer_id", 0);
        assertEquals(id, verification.getIntExtra("customer_id", 0));
        assertEquals("Yes", verification.getStringExtra("contest"));
        String contestMessage = verification.getStringExtra("contestMessage");
        assertTrue(contestMessage, contestMessage.contains("Win a holiday"));

        // The activity is created, started and resumed but not yet made visible, so a code can be
        // tried before the code-sent callback; visible() follows that first attempt.
        ActivityController<MobileNoVerification> controller = Robolectric.buildActivity(MobileNoVerification.class, verification).create().start().resume();
        MobileNoVerification screen = controller.get();
        EditText codeField = screen.findViewById(R.id.et_verification_code);
        // a code typed before the code-sent callback has come
        codeField.setText("123456");
        screen.findViewById(R.id.b_verify).performClick();
        assertEquals("Please wait for the verification code", ShadowToast.getTextOfLatestToast());
        // The early attempt must not leave a progress dialog up.
        assertFalse(screen.progressDialog.isShowing());
        controller.visible();
        codeField.setText("");
        screen.findViewById(R.id.b_verify).performClick();
        assertEquals("Please enter verification code", ShadowToast.getTextOfLatestToast());

        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // The verification code is read from the last log line of the phone auth provider, whose
        // final six characters are the code.
        String sent = log.get(log.size() - 1).msg;
        assertTrue(sent, sent.startsWith("Verification code for +919010000003: "));
        String code = sent.substring(sent.length() - 6);
        // A wrong code is made by changing the first digit, 1 into 2 and anything else into 1, so
        // it always differs: 123456 becomes 223456 and 987654 becomes 187654.
        codeField.setText(code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
        screen.findViewById(R.id.b_verify).performClick();
        idle();
        // A wrong code makes no verification call to the server and leaves no progress dialog
        // showing.
        assertTrue(calls("mobileNoVerificationFirebase", "user_id", id).isEmpty());
        assertFalse(screen.progressDialog.isShowing());

        codeField.setText(code);
        screen.findViewById(R.id.b_verify).performClick();
        Intent main = nextActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, calls("mobileNoVerificationFirebase", "user_id", id).size());
        assertEquals(1, calls("auditAppUsers", "user_id", id).size());
        assertEquals(1, calls("offersList", "customer_id", id).size());
        assertEquals(1, prefs("loginPref").getInt("active_status", 0));
        // The server now marks the customer verified, and the contest extras were passed on
        // unchanged from the notification intent.
        assertEquals("Yes", server.customer("9010000003").get("verified").getAsString());
        assertEquals("Yes", main.getStringExtra("contest"));
        assertEquals(contestMessage, main.getStringExtra("contestMessage"));

        Robolectric.buildActivity(MainActivity.class, main).setup();
        // MainActivity shows the contest message it received as an alert.
        assertEquals(contestMessage, alertMessage());
    }

    @Test
    public void profileFromDrawerSavesChanges() {
        int id = signIn("Nisha Rao", "9010000004", 1, 11);
        // The stored profile is shown formatted: the dob as 15-May-1990, and the area joined with
        // its pincode.
        prefs("loginPref").edit().putString("city_name", "Pune").putString("area_name", "Kothrud").putString("pincode", "411038")
                .putString("dob", "1990-05-15").putString("gender", "Female").putInt("age", 35).putString("emailID", "nisha@mail.example")
                .putString("address", "12 Hill Road").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up MainActivity may queue activities of its own, so the queue is cleared and
        // nextActivity returns the one opened by the profile tap.
        shadowOf(app()).clearNextStartedActivities();
        main.findViewById(R.id.profileLay).performClick();
        Intent intent = nextActivity();
        assertEquals(Profile.class.getName(), intent.getComponent().getClassName());

        Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
        waitFor(() -> profile.cityInput.getAdapter() != null && profile.areaInput.getAdapter() != null);
        assertEquals("Nisha Rao 15-May-1990 Female Kothrud-411038 Pune", text(profile.nameView) + " " + text(profile.dobInput) + " "
                + text(profile.genderInput) + " " + text(profile.areaInput) + " " + text(profile.cityInput));

        profile.dobInput.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so month 0 is January and the field must read
        // 20-Jan-1992.
        picker.updateDate(1992, 0, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("20-Jan-1992", text(profile.dobInput));
        // The expected age is the whole years from the chosen date to today, so it rises only once
        // the birthday has passed in the current year.
        int age = Period.between(LocalDate.of(1992, 1, 20), LocalDate.now()).getYears();
        assertEquals(String.valueOf(age), text(profile.ageInput));
        profile.genderInput.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.male).performClick();
        profile.emailInput.setText("nisha.rao@mail.example");
        profile.addressInput.setText("4 Lake View");
        pick(profile.cityInput, "Mumbai");
        // Choosing the city reloads the area list; the wait ends once it holds that city's three
        // areas, which the first entry's name identifies.
        waitFor(() -> profile.areas.size() == 3 && profile.areas.get(0).name.startsWith("Andheri"));
        pick(profile.areaInput, profile.areas.get(2).name);
        // Saving runs off the click, so the test waits until the new city name reaches the
        // preferences before reading the sent call.
        shadowOf(profile).clickMenuItem(R.id.save);
        waitFor(() -> "Mumbai".equals(prefs("loginPref").getString("city_name", "")));

        OffersServer.RecordedCall saved = calls("saveProfile", "user_id", id).get(0);
        // City 2 and area 23 come from the city picked and the third of its areas.
        assertEquals("1992-01-20 Male 2 23", saved.field("dob") + " " + saved.field("gender") + " " + saved.field("city_id") + " " + saved.field("area_id"));
        SharedPreferences stored = prefs("loginPref");
        // The preferences must hold the new area name, the ISO dob, the recomputed age and the
        // other edited fields.
        assertEquals("Powai 1992-01-20 " + age + " Male nisha.rao@mail.example 4 Lake View", stored.getString("area_name", "") + " "
                + stored.getString("dob", "") + " " + stored.getInt("age", 0) + " " + stored.getString("gender", "") + " "
                + stored.getString("emailID", "") + " " + stored.getString("address", ""));
    }

    @Test
    public void privacyPolicyLoadsPageOnlineAndAsksForNetworkOffline() {
        Login login = login(null);
        login.findViewById(R.id.privacyPolicy).performClick();
        Intent intent = nextActivity();
        PrivacyPolicy page = Robolectric.buildActivity(PrivacyPolicy.class, intent).setup().get();
        // The page URL is matched exactly as the WebView last loaded it.
        assertEquals("http:policy.example:8080/app/privacypolicy.html", shadowOf((WebView) page.findViewById(R.id.privacyPolicyWebView)).getLastLoadedUrl());

        // A null active network makes the next PrivacyPolicy launch find no connection; that one
        // shows the internet dialog instead, and its positive button opens the system settings.
        shadowOf((ConnectivityManager) context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PrivacyPolicy offline = Robolectric.buildActivity(PrivacyPolicy.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.internet_message), alertMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextActivity().getAction());
    }
}
